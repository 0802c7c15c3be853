/*
 * Removes the current user from a conversation through the delete endpoint, identified by
 * "conversation_id". A successful reply updates BanterCache, posts a ConversationLeftEvent on the
 * bus, and finally calls the optional listener; the reply body itself is not read.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

import me.banter.android.events.ConversationLeftEvent;
import me.banter.android.models.BanterCache;

public class ConversationLeaveRequest extends Request
{

    private int mConversationId;
    private Response mResponse;

    public ConversationLeaveRequest(int conversationId, Response response)
    {
        mConversationId = conversationId;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account/conversations.delete";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("conversation_id", mConversationId);
        return params;
    }

    @Override
    public void onResult(Object obj)
    {
        // The cache is changed before the event goes out, so subscribers see the conversation
        // already gone.
        BanterCache.getInstance().currentUserLeftConversation(mConversationId);
        BusProvider.getBus().post(new ConversationLeftEvent(mConversationId));

        if (mResponse != null)
        {
            mResponse.onSuccess();
        }
    }

    /**
     * Failures produce no cache change, no event and no callback, so a listener waiting on
     * onSuccess gets no signal.
     */
    @Override
    public void onError(String error, String info)
    {

    }

    public interface Response
    {
        void onSuccess();
    }
}
