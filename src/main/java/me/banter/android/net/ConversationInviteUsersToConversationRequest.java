/*
 * Adds a list of users to an existing conversation by sending their ids as "member_ids" together
 * with the conversation id. On success, the new members are recorded in the shared BanterCache, a
 * ConversationUsersChangedEvent with the JOINED action is posted on the bus, and then the optional
 * listener is told. On failure, only the listener hears about it. The list passed to the
 * constructor is used for the request, the cache, the event and the callback.
 */
package me.banter.android.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.banter.android.events.ConversationUsersChangedEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.User;

public class ConversationInviteUsersToConversationRequest extends Request
{

    private List<User> mNewUsers;
    private int mConversationId;
    private Response mResponse;

    public ConversationInviteUsersToConversationRequest(List<User> newUsers, int conversationId, Response response)
    {
        mNewUsers = newUsers;
        mConversationId = conversationId;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account/conversations.update";
    }

    @Override
    public Map<Object, Object> getParams() {
        // Only ids are sent, in the order of mNewUsers; an empty list sends an empty "member_ids".
        ArrayList<Integer> userIds = new ArrayList<Integer>();
        for (User user : mNewUsers)
        {
            userIds.add(user.getId());
        }

        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("id", mConversationId);
        params.put("member_ids", userIds);
        return params;
    }

    @Override
    public void onResult(Object obj)
    {
        // The cache is updated first and the event posted after, so anything that reacts to the
        // event and reads the cache already finds the new members.
        BanterCache.getInstance().userJoinedConversation(mConversationId, mNewUsers);
        BusProvider.getBus().post(new ConversationUsersChangedEvent(ConversationUsersChangedEvent.ACTION.JOINED, mConversationId, mNewUsers));

        if (mResponse != null)
        {
            mResponse.onConversationReady(mConversationId, mNewUsers);
        }
    }

    @Override
    public void onError(String error, String info)
    {
        // The error code and info are dropped; the listener only gets a bare onError.
        if (mResponse != null)
        {
            mResponse.onError();
        }
    }

    public interface Response
    {
        void onConversationReady(int conversationId, List<User> userList);
        void onError();
    }
}
