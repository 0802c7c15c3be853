/*
 * Creates a conversation among the given user ids. It hands the result to an optional Response,
 * records it in the cache and posts a joined event.
 */
package me.banter.android.net;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import me.banter.android.events.ConversationJoinedEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Conversation;

public class ConversationCreateConversationRequest extends Request {

    private Collection<Integer> mUserIds;

    private Response mResponse;

    public interface Response {
        public void onConversationReady(Conversation conversation);
        public void onError();
    }

    public ConversationCreateConversationRequest(Collection<Integer> userIds, Response response) {
        mUserIds = userIds;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account/conversations.create";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        // The ids are sent as the collection it was given, under member_ids.
        params.put("member_ids", mUserIds);
        return params;
    }

    @Override
    public void onResult(Object userData) {

        // Expects "data" to be the conversation object itself.
        Map<Object, Object> jsonMap = (Map<Object, Object>) userData;
        Map<Object, Object> conversationMap = (Map<Object, Object>)jsonMap.get("data");
        Conversation c = new Conversation(conversationMap);

        // The Response runs first; the cache update and the ConversationJoinedEvent happen even
        // when no Response was given.
        if (mResponse != null) {
            mResponse.onConversationReady(c);
        }

        BanterCache.getInstance().conversationJoined(c);
        BusProvider.getBus().post(new ConversationJoinedEvent(c));

    }

    @Override
    public void onError(String error, String errorDesc) {
        if (mResponse != null) {
            mResponse.onError();
        }
    }

}
