/*
 * Fetches the message history of one conversation and returns it as ConversationMessage objects.
 * getParams sends the conversation id. onResult walks the "data" list, wraps each map, and passes
 * the full list to the listener, while onError forwards a bare error signal.
 */
package me.banter.android.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.banter.android.models.ConversationMessage;

public class ConversationMessageHistoryRequest extends Request
{

    private int mConversationId;
    private Response mResponse;

    public ConversationMessageHistoryRequest(int conversationId, Response response)
    {
        mConversationId = conversationId;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account/conversations/messages.find";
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
        Map<Object, Object> response = (Map<Object, Object>)obj;
        List<Map<Object, Object>> data = (List<Map<Object, Object>>)response.get("data");

        // The list keeps the order of the "data" array. An empty array gives an empty list, which
        // is still delivered.
        ArrayList<ConversationMessage> cms = new ArrayList<ConversationMessage>();
        for (Map<Object, Object> msgData : data)
        {
            ConversationMessage cm = new ConversationMessage(msgData);
            cms.add(cm);
        }

        // A null listener is tolerated here and in onError.
        if (mResponse != null)
        {
            mResponse.onConversationHistoryReady(cms);
        }
    }

    @Override
    public void onError(String error, String info)
    {
        // Neither the error code nor the info string is passed on.
        if (mResponse != null)
        {
            mResponse.onError();
        }
    }

    public interface Response
    {
        void onConversationHistoryReady(List<ConversationMessage> messages);
        void onError();
    }
}
