/*
 * Private conversation model built from the server's raw map: id, optional name, members, optional
 * last message, last-read message id and notification setting. Without a name, the room name is
 * built from the other members' usernames. addMembers skips users already present, judged by
 * User.equals, while removeMembers drops every matching entry.
 */
package me.banter.android.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.banter.android.BanterApplication;

public class Conversation extends RoomInfo {

    private String mName;
    private ConversationMessage mLastMessage;
    private Integer mLastReadMessageId;

    public Conversation(Map<Object,Object> conversationRaw) {
        int conversationId = (Integer)conversationRaw.get("id");
        String name = (String)conversationRaw.get("name");
        List<User> members = User.parseRawList((List<Map<Object,Object>>)conversationRaw.get("members"));
        ConversationMessage lastMessage;
        // An absent or null "last_message" leaves the last message null.
        if (conversationRaw.get("last_message") != null)
            lastMessage = new ConversationMessage((Map<Object,Object>)conversationRaw.get("last_message"));
        else
            lastMessage = null;
        Integer lastReadMessageId = (Integer) conversationRaw.get("last_read_message_id");
        mRoomId = conversationId;
        mName = name;
        mMembers = new ArrayList<User>(members);
        mLastMessage = lastMessage;
        mLastReadMessageId = lastReadMessageId;
        try {
            // Any exception while reading or converting the value falls back to notifications on.
            mNotifications = NotificationType.fromString((String) conversationRaw.get("notifications"));
        }catch (Exception e) {
            mNotifications = NotificationType.on;
        }
    }

    public void addMembers(List<User> newMembers){
        for (User newUser : newMembers){
            if (!mMembers.contains(newUser)){
                mMembers.add(newUser);
            }
        }
    }

    public void removeMembers(List<User> membersToRemove){
        mMembers.removeAll(membersToRemove);
    }

    @Override
    public String getRoomName(){
        int myId = BanterApplication.getInstance().getUserId();
        String s;

        // Example: members with ids 1 (current user), 2 "alice" and 3 "bob" give "alice, bob"; a
        // conversation holding only the current user gives "".
        if (mName == null) {
            s = "";
            for (User u : mMembers) {
                if (u.getId() != myId) {
                    if (s.length() > 0)
                        s += ", ";
                    s += u.getUsername();
                }
            }
        }
        else
            s = mName;
        return s;
    }

    @Override
    public String toString() {
        return String.format("[privateRoomInfo] id: %s %s %s ",mRoomId, mName, mMembers);
    }

    public void setLastMessage(ConversationMessage lastMessage) {
        mLastMessage = lastMessage;
    }

    public ConversationMessage getLastMessage() {
        return mLastMessage;
    }

    public void setLastReadMessageId(int lastReadMessageId) {
        mLastReadMessageId = lastReadMessageId;
    }

    public Integer getLastReadMessageId() {
        return mLastReadMessageId;
    }

    public boolean isAGroupConversation() {
        // The member list includes the current user, so two members is a one-to-one chat and three
        // or more is a group.
        return mMembers.size() > 2;
    }
}
