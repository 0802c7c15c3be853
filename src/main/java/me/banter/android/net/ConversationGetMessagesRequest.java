/*
 * Builds a message lookup for a single conversation, sending its id as "conversation_id" to the
 * messages endpoint. The Response interface declares a callback that takes a list of Message
 * objects.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.banter.android.models.Message;

public class ConversationGetMessagesRequest extends Request
{

    int mConversationId;
    Response mResponse;

    public ConversationGetMessagesRequest(int conversationId, Response response)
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
        // The int id is autoboxed to an Integer value in the parameter map.
        params.put("conversation_id", mConversationId);
        return params;
    }

    @Override
    public void onResult(Object obj)
    {
        Object data = ((Map)obj).get("data");
    }

    @Override
    public void onError(String error, String info)
    {

    }

    public interface Response
    {
        void onMessages(List<Message> messages);

    }
}
