/*
 * Tells the server which message was read last in a conversation, using the conversations.update
 * endpoint with "id" and "last_read_message_id". Once the server accepts it, the same pair is
 * written into BanterCache and a ConversationLastReadUpdated event is posted. There is no
 * listener, and errors are only logged at debug level.
 */
package me.banter.android.net;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import me.banter.android.events.ConversationLastReadUpdated;
import me.banter.android.models.BanterCache;

public class ConversationUpdateLastReadRequest extends Request
{

    private int mConversationId;
    private int mLastReadMessageId;

    public ConversationUpdateLastReadRequest(int conversationId, int lastReadMessageId)
    {
        mConversationId = conversationId;
        mLastReadMessageId = lastReadMessageId;
    }

    @Override
    public String getEndpoint() {
        return "account/conversations.update";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("id", mConversationId);
        params.put("last_read_message_id", mLastReadMessageId);
        return params;
    }

    @Override
    public void onResult(Object obj)
    {
        // Local state changes only after the server confirms, and it uses the constructor values
        // rather than anything in the reply.
        BanterCache.getInstance().onConversationLastReadMessageIdUpdated(mConversationId, mLastReadMessageId);
        BusProvider.getBus().post(new ConversationLastReadUpdated());
    }

    @Override
    public void onError(String error, String info)
    {
        Log.d("lmt", "error: " + error);
    }
}
