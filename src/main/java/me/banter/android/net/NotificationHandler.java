/*
 * Receives pushed events through the jawamp Client.Subscriber callback and turns them into cache
 * updates and bus events. It is a single, eagerly created instance holding one Gson parser.
 * onEvent converts each payload to plain maps, reads its "type" string and dispatches on it: room
 * and conversation messages, room membership changes, conversation create/update/delete, and
 * moderator changes. Most branches update BanterCache and then post a matching event, while
 * heartbeats and unmatched types are dropped. Messages from both rooms and conversations funnel
 * through postMessageEvent, which filters out unknown content types.
 */
package me.banter.android.net;

import android.util.Log;

import com.github.fenvavan.jawamp.Client;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

import me.banter.android.events.ConversationJoinedEvent;
import me.banter.android.events.ConversationUsersChangedEvent;
import me.banter.android.events.MessageReceivedEvent;
import me.banter.android.events.RoomModeratorChangedEvent;
import me.banter.android.events.RoomUserChangedEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.Conversation;
import me.banter.android.models.ConversationMessage;
import me.banter.android.models.Message;
import me.banter.android.models.RoomInfo;
import me.banter.android.models.RoomMembersUpdateInfo;
import me.banter.android.models.RoomModeratorsDeleteInfo;
import me.banter.android.models.RoomModeratorsUpdateInfo;
import me.banter.android.models.User;

public class NotificationHandler implements Client.Subscriber
{
    /**
     * The instance is created at class load, so getInstance never returns null and every
     * subscription shares one handler.
     */
    private static NotificationHandler sInstance = new NotificationHandler();
    public static NotificationHandler getInstance()
    {
        return sInstance;
    }

    private Gson gson;

    private NotificationHandler()
    {
        this.gson = new Gson();
    }

    @Override
    public void onEvent(String topicUri, JsonElement jsonElement)
    {
       // Gson parsing into Object yields nested maps, lists, strings, booleans and Doubles, which
       // is why numeric fields below are read through Number or Double.
       Map<String, Object> response = (Map<String, Object>) gson.fromJson(jsonElement, Object.class);

       // "type" must be present, since each branch below calls equals on it.
       String type = (String) response.get("type");
       Map<Object, Object> data = (Map<Object, Object>)response.get("data");

       // Heartbeats carry nothing to process and end the handling here.
       if (type.equals("heartbeat"))
       {
           return;
       }
       else if (type.equals("topic/room/messages.create"))
       {
           // room_id arrives as a Gson Double and is narrowed with Number.intValue; for example,
           // 42.0 becomes 42.
           int roomId = ((Number)data.get("room_id")).intValue();
           // The room is notified first; then the Message returned by cacheMessage, not the raw
           // map, is what gets posted.
           BanterCache.getInstance().onMessageReceivedForRoom(roomId);
           postMessageEvent(BanterCache.getInstance().cacheMessage(data, roomId));
       }
       else if (type.equals("account/conversations/messages.create"))
       {
           // Conversation messages skip the room bookkeeping and go straight to postMessageEvent.
           Message m = new ConversationMessage(data);
           postMessageEvent(m);
       }
       else if (type.equals("topic/room/members.update"))
       {
            // Member updates for topics without a cached live room are dropped before any parsing.
            int topicId = ((Number)data.get("topic_id")).intValue();
            if (BanterCache.getInstance().getChatRoomFromTopicId(topicId) == null)
            {
                //only care if we have a live room for the topicid
                 return;
            }

            final RoomMembersUpdateInfo roomMembersUpdateInfo = new RoomMembersUpdateInfo(data);
            // The member state is applied when room info arrives, which may be after the event
            // below has been posted. It is the current user's own, so only their update sets it.
            if (roomMembersUpdateInfo.getMembers().get(0).getId() == BanterCache.getInstance().getCurrentUserId())
            BanterCache.getInstance().requestChatRoomInfoFromId(roomMembersUpdateInfo.getRoomId(), new BanterCache.RequestRoomInfoFromIdResponse() {
                @Override
                public void onReady(ChatRoomInfo chatRoomInfo) {
                    // The raw state string is converted with valueOf, which needs an exact
                    // MemberState constant name and throws IllegalArgumentException otherwise.
                    chatRoomInfo.setMemberState(RoomInfo.MemberState.valueOf(roomMembersUpdateInfo.getState()));
                }

                // If the lookup fails, nothing is set and the member state stays as it was.
                @Override
                public void onError() {

                }
            });

           // Only "joined" and "banned" post an event. Banned gets no cache change here, and any
           // other state does nothing beyond the info request above.
           if (roomMembersUpdateInfo.getState().equals("joined"))
           {
               BanterCache.getInstance().userJoinedRoom(roomMembersUpdateInfo);
               BusProvider.getBus().post(new RoomUserChangedEvent(RoomUserChangedEvent.ACTION.JOINED, roomMembersUpdateInfo.getRoomId(), roomMembersUpdateInfo.getMembers().get(0)));
           }
           else if (roomMembersUpdateInfo.getState().equals("banned"))
           {
               BusProvider.getBus().post(new RoomUserChangedEvent(RoomUserChangedEvent.ACTION.BANNED, roomMembersUpdateInfo.getRoomId(), roomMembersUpdateInfo.getMembers().get(0)));
           }


       }
       else if (type.equals("topic/room/members.delete"))
       {
           // Deletion reuses the update parser and reports the first listed member as having LEFT.
           RoomMembersUpdateInfo roomMembersUpdateInfo = new RoomMembersUpdateInfo(data);
           BanterCache.getInstance().userLeftRoom(roomMembersUpdateInfo);
           BusProvider.getBus().post(new RoomUserChangedEvent(RoomUserChangedEvent.ACTION.LEFT, roomMembersUpdateInfo.getRoomId(), roomMembersUpdateInfo.getMembers().get(0)));

       }
       else if (type.equals("account/conversations.create"))
       {
           // Gson delivers the id as a Double, so it is rewritten as an Integer in the same map
           // before Conversation reads it; for example, 7.0 becomes 7. The update and delete
           // branches repeat this conversion.
           data.put("id", ((Double)data.get("id")).intValue());
           Conversation conversation = new Conversation(data);
           BanterCache.getInstance().conversationJoined(conversation);
            BusProvider.getBus().post(new ConversationJoinedEvent(conversation));
       }
       else if (type.equals("account/conversations.update"))
       {
           data.put("id", ((Double)data.get("id")).intValue());
           Conversation conversation = new Conversation(data);
           BanterCache.getInstance().userJoinedConversation(conversation);
           // The event carries the conversation's room id and its full member list.
           BusProvider.getBus().post(new ConversationUsersChangedEvent(ConversationUsersChangedEvent.ACTION.JOINED, conversation.getRoomId(), conversation.getMembers()));
       }
       else if (type.equals("account/conversations.delete"))
       {
           data.put("id", ((Double)data.get("id")).intValue());
           Conversation conversation = new Conversation(data);
           // The parsed conversation goes to the cache, and its members are reported as LEFT.
           BanterCache.getInstance().userLeftConversation(conversation);
           BusProvider.getBus().post(new ConversationUsersChangedEvent(ConversationUsersChangedEvent.ACTION.LEFT, conversation.getRoomId(), conversation.getMembers()));
       }
       else if (type.equals("topic/room/moderators.delete"))
       {
            RoomModeratorsDeleteInfo roomModDelete = new RoomModeratorsDeleteInfo(data);
            BanterCache.getInstance().roomModeratorRemoved(roomModDelete);
            // The cache gets the whole removal info, but the event names only the first member.
            BusProvider.getBus().post(new RoomModeratorChangedEvent(RoomModeratorChangedEvent.ACTION.REMOVED, roomModDelete.getRoomId(), roomModDelete.getMembers().get(0)));
       }
       else if (type.equals("topic/room/moderators.update"))
       {
           RoomModeratorsUpdateInfo roomModUpdate = new RoomModeratorsUpdateInfo(data);
           // The cache receives the full member list, but the event names only the first member.
           BanterCache.getInstance().roomModeratorAdded(roomModUpdate.getRoomId(), roomModUpdate.getMembers());
           BusProvider.getBus().post(new RoomModeratorChangedEvent(RoomModeratorChangedEvent.ACTION.ADDED, roomModUpdate.getRoomId(), roomModUpdate.getMembers().get(0)));
       }

    }

    /**
     * Shared tail for both message types: unknown content types are logged and dropped with no
     * cache call or event, and anything else updates the cache before the MessageReceivedEvent
     * goes out. For room messages, onMessageReceivedForRoom and cacheMessage have already run
     * before this filter.
     */
    private void postMessageEvent(Message m)
    {
        if (Message.CONTENT_TYPE.UNKNOWN == m.getContentType())
        {
            //unknown, ignore
            Log.w(getClass().getName(), "Unknown message type, ignore");
        }
        else
        {
            BanterCache.getInstance().onMessageReceived(m);
            BusProvider.getBus().post(new MessageReceivedEvent(m));
        }
    }

}
