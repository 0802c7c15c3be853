/*
 * Parses a room moderator update from the server into the room id, topic id and user list. Unlike
 * the member update, topic_id is required here, and a missing room_id, topic_id or members key
 * throws.
 */
package me.banter.android.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoomModeratorsUpdateInfo {
    int mRoomId;
    int mTopicId;
    List<User> mMembers;


    // "room_id":42,
    // "topic_id":6,
    //     "members":[json users here]

    public RoomModeratorsUpdateInfo(Map<Object, Object> data) {
        mRoomId = ((Number)data.get("room_id")).intValue();
        mTopicId = ((Number)data.get("topic_id")).intValue();
        mMembers = new ArrayList<User>();
        mMembers.addAll(User.parseRawList((List<Map<Object, Object>>) data.get("members")));
    }

    public int getRoomId() {
        return mRoomId;
    }

    public List<User> getMembers() {
        return mMembers;
    }

}
