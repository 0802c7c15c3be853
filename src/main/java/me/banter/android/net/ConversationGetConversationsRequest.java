/*
 * Asks the server for the current account's conversations and hands them to a caller-supplied
 * listener, keyed by room id. No parameters are sent. onResult unpacks the "data" list from the
 * reply map, builds one Conversation per entry, and delivers the whole set once the loop ends.
 */
package me.banter.android.net;

import android.util.SparseArray;

import java.util.List;
import java.util.Map;

import me.banter.android.models.Conversation;

public class ConversationGetConversationsRequest extends Request
{

    private Response mResponse;

    public ConversationGetConversationsRequest(Response response)
    {
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account/conversations.find";
    }

    @Override
    public Map<Object, Object> getParams() {
        return null;
    }

    @Override
    public void onResult(Object obj)
    {
        // The reply must be a map whose "data" entry is a list of maps; any other shape fails here
        // with a ClassCastException.
        List<Map<Object, Object>> rawConversations = (List) ((Map) obj).get("data");
        // The array is presized to the number of raw entries. If two entries share a room id, put
        // replaces the earlier one, so only the later one is kept.
        SparseArray<Conversation> conversations = new SparseArray<Conversation>(rawConversations.size());
        for (Map<Object, Object> rawConversation : rawConversations)
        {
            Conversation conversation = new Conversation(rawConversation);
            conversations.put(conversation.getRoomId(), conversation);
        }
        // A null listener is allowed; parsing still runs but nothing is delivered.
        if (mResponse != null)
        {
            mResponse.onConversations(conversations);
        }
    }

    @Override
    public void onError(String error, String info)
    {

    }

    public interface  Response
    {
        void onConversations(SparseArray<Conversation> conversations);
    }
}
