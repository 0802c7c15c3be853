/*
 * Loads the message history of one room. The raw "data" list goes to
 * BanterCache.cacheMessagesForRoom, and the list that call returns, not the raw maps, is delivered
 * to onSuccess. Errors are forwarded with their text and payload.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomMessage;

public class RoomMessageHistoryRequest extends Request {

    public interface Response {
        void onSuccess(List<ChatRoomMessage> messages);
        void onError(String error, String payload);
    }

	private int mRoomId;
	
	/**
	 * Required: onResult and onError both call it without a null check, so it must not be null.
	 */
	Response mResponse;
	
	public RoomMessageHistoryRequest(int roomId, Response response) {
		mRoomId = roomId;
		mResponse = response;
	}
	
	@Override
	public String getEndpoint() {
		return "topic/room/messages.find";
	}

	@Override
	public Map<Object, Object> getParams() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("room_id", mRoomId);
		return params;
	}

	@Override
	public void onResult(Object obj) {
		Map<Object, Object> resultsMap = (Map<Object, Object>) obj;
        List<Map<Object, Object>> messagesList = (List<Map<Object, Object>>) resultsMap.get("data");

        mResponse.onSuccess(BanterCache.getInstance().cacheMessagesForRoom(messagesList, mRoomId));
	}

    @Override
    public void onError(String error, String payload) {
        mResponse.onError(error, payload);
    }
}
