/*
 * Parses a server notice of moderators removed from a room. room_id, topic_id and members must all
 * be present, or unboxing or parsing null throws.
 */
package me.banter.android.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoomModeratorsDeleteInfo {
    int mRoomId;
    int mTopicId;
    List<User> mMembers;

    public RoomModeratorsDeleteInfo(Map<Object, Object> data) {
        mRoomId = ((Number)data.get("room_id")).intValue();
        mTopicId = ((Number)data.get("topic_id")).intValue();
        mMembers = new ArrayList<User>();
        mMembers.addAll(User.parseRawList((List<Map<Object,Object>>)data.get("members")));
    }

    public int getRoomId() {
        return mRoomId;
    }

    public List<User> getMembers() {
        return mMembers;
    }


}
