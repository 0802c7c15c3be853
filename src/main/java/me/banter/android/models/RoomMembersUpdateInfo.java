/*
 * Parses a room membership change from the server into the room id, an optional topic id and
 * state, and the affected users.
 */
package me.banter.android.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoomMembersUpdateInfo {
    public final static String STATE_JOINED = "joined";
    public final static String STATE_BANNED = "banned";

    int mRoomId;
    int mTopicId;
    String mState;
    List<User> mMembers;


    // "room_id":42,
    // "topic_id":6,
    // "state":"joined",
    //     "members":[json users here]

    public RoomMembersUpdateInfo(Map<Object, Object> data) {
        mRoomId = ((Number)data.get("room_id")).intValue();
        // Absent keys leave the topic id at 0 and the state null.
        if (data.containsKey("topic_id")) {
            mTopicId = ((Number)data.get("topic_id")).intValue();
        }
        if (data.containsKey("state")) {
            mState = data.get("state").toString();
        }
        mMembers = new ArrayList<User>();
        // members is required; User.parseRawList turns each entry into a User, and the result is
        // copied into a list this object creates.
        mMembers.addAll(User.parseRawList((List<Map<Object, Object>>) data.get("members")));
    }

    public int getRoomId() {
        return mRoomId;
    }

    public List<User> getMembers() {
        return mMembers;
    }

    public String getState() {
        return mState;
    }

}
