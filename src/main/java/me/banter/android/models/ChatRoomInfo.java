/*
 * Builds a public chat room model from the server's raw map. The Topic is shared through
 * BanterCache, so rooms with the same topic id reuse one Topic object refreshed with the latest
 * server data. Members come from the optional "members" list plus the optional "account" user.
 * updateFields copies a second instance's state into this one, and equality compares room ids
 * only.
 */
package me.banter.android.models;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatRoomInfo extends RoomInfo {
    Topic mTopic;

    public ChatRoomInfo(Map<Object,Object> rawData)
    {
        // A fresh Topic is built first so its id can be looked up; it is discarded when a cached
        // one exists.
        mTopic = new Topic((Map<Object,Object>)rawData.get("topic"));
        Topic cachedTopic = BanterCache.getInstance().getCachedTopic( mTopic.getId());
        if (cachedTopic != null) {
            //refresh the cached topic with the new server data and reuse it
            cachedTopic.updateServerInfo( (Map<Object,Object>)rawData.get("topic"));
            mTopic = cachedTopic;
        }
        else {
            BanterCache.getInstance().addTopicToCache(mTopic);
        }
        // Read as Number so any numeric type from the parser converts to int.
        mRoomId = ((Number)rawData.get("room_id")).intValue();
        mMembers = new ArrayList<User>();
        mRoomModerator = (Boolean) rawData.get("is_room_moderator");
        if (rawData.containsKey("members")) {
            Log.d("lmt","has members");
            mMembers.addAll(User.parseRawList((List<Map<Object,Object>>)rawData.get("members")));
        }
        if (rawData.containsKey("account")) {
            Log.d("lmt","has account");
            mMembers.add(new User((Map<Object,Object>)rawData.get("account")));
        }
        // The state string must match a MemberState constant name exactly, or valueOf throws
        // IllegalArgumentException.
        if (rawData.containsKey("state"))
            mMemberState = MemberState.valueOf((String)rawData.get("state"));
    }

    /**
     * This is a cheesey way to update all the fields of a room info using reflection
     * @param chatRoomInfo
     */
    public void updateFields(ChatRoomInfo chatRoomInfo) {
        // The superclass call copies RoomInfo fields; getDeclaredFields returns only fields
        // declared in ChatRoomInfo itself, so the loop covers this class's own fields such as
        // mTopic.
        super.UpdateFields(chatRoomInfo);
        for (Field field : ChatRoomInfo.class.getDeclaredFields())
        {
            try {
                // Any field that fails to copy is skipped silently and keeps its old value.
                field.set(this, field.get(chatRoomInfo));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Parses a raw list of chat room objects
     * @param rawList The raw room data
     * @return A chat room list
     */
    public static List<ChatRoomInfo> parseRawList(List<Map<Object,Object>> rawList)
    {
        ArrayList<ChatRoomInfo> list = new ArrayList<ChatRoomInfo>(rawList.size());
        for (Map<Object,Object> rawRoom : rawList) {
            ChatRoomInfo ri = new ChatRoomInfo(rawRoom);
            list.add(ri);
        }
        return list;
    }

    public Topic getTopic() {
        return mTopic;
    }

    @Override
    public String toString() {
        String topicName = "Unknown";
        Topic t = getTopic();
        if (t != null) topicName = t.getName();
        return String.format("[roominfo] topic: %d, room: %d num members: %d topic: %s",mTopic.getId(),mRoomId,mMembers.size(),topicName);
    }

    @Override
    public boolean equals(Object o)
    {
        // Two rooms with the same room id are equal even when their topics or members differ.
        return	(o instanceof ChatRoomInfo && ((ChatRoomInfo)o).mRoomId==(mRoomId) );
    }

    @Override
    public String getRoomName() {
        return mTopic.getName();
    }
}
