/*
 * Posts a message with a content type and content to one room. On success, the returned "data" map
 * is wrapped in a ChatRoomMessage for the optional callback. A "rate_limit" error is also
 * broadcast as a RateLimitErrorEvent on the shared bus before the callback's onError runs.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

import me.banter.android.events.RateLimitErrorEvent;
import me.banter.android.models.ChatRoomMessage;

public class SendRoomMessageRequest extends Request {

    public interface Response {
        void onSuccess(ChatRoomMessage message);
        void onError();
    }

	private String mContent;
	
	private String mContentType;
	
	private int mRoomId;
	
	private Response mResponse;
	
	public SendRoomMessageRequest(int roomId, String contentType, String content, Response response) {
		mRoomId = roomId;
		mContentType = contentType;
		mContent = content;
		mResponse = response;
	}
	
	@Override
	public String getEndpoint() {
		return "topic/room/messages.create";
	}

	@Override
	public Map<Object, Object> getParams() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("room_id", mRoomId);
		params.put("content_type", mContentType);
		params.put("content", mContent);
		return params;
	}

	@Override
	public void onResult(Object obj) {
		// Unlike the topic requests, nothing is cached here; the new message reaches only the
		// caller.
		Map<String, Object> response = (Map<String, Object>) obj;
        Map<Object, Object> raw = (Map<Object, Object>) response.get("data");
        if (mResponse != null) {
            mResponse.onSuccess(new ChatRoomMessage(raw));
        }
    }

    @Override
    public void onError(String error, String payload) {
        // The bus event fires even when mResponse is null, so rate limiting is reported app-wide
        // whether or not the caller listens.
        if (error.equals("rate_limit")) {
            BusProvider.getBus().post(new RateLimitErrorEvent());
        }
        if (mResponse != null) {
            mResponse.onError();
        }
    }
}
