/*
 * Posts one new message into a conversation, sending its id, content type and content. On success,
 * the "data" map of the reply is wrapped as a ConversationMessage for the listener. On failure, a
 * "rate_limit" error code also posts a RateLimitErrorEvent on the bus before the listener's
 * onError runs, so any bus subscriber learns of the limit, not just this listener.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

import me.banter.android.events.RateLimitErrorEvent;
import me.banter.android.models.ConversationMessage;

public class ConversationSendMessageRequest extends Request
{

    private int mConversationId;
    private String mContentType;
    private String mContent;
    private Response mResponse;

    public ConversationSendMessageRequest(int conversationId, String contentType, String content, Response response)
    {
        mConversationId = conversationId;
        mContentType = contentType;
        mContent = content;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account/conversations/messages.create";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("conversation_id", mConversationId);
        params.put("content_type", mContentType);
        params.put("content", mContent);
        return params;
    }

    @Override
    public void onResult(Object obj)
    {
        Map<Object, Object> response = (Map<Object, Object>)obj;
        // The listener receives a message built from the reply's "data" map rather than from the
        // fields stored in this request.
        Map<Object, Object> data = (Map<Object, Object>)response.get("data");
        if (mResponse != null)
        {
            mResponse.onSuccess(new ConversationMessage(data));
        }
    }

    @Override
    public void onError(String error, String info)
    {
        // equals is called on error itself, so error must be non-null here.
        if (error.equals("rate_limit"))
        {
            BusProvider.getBus().post(new RateLimitErrorEvent());
        }

        // The rate-limit event is posted even with no listener, and onError runs for every error
        // code, rate_limit included.
        if (mResponse != null)
        {
            mResponse.onError();
        }
    }

    public interface Response
    {
        void onSuccess(ConversationMessage message);
        void onError();
    }
}
