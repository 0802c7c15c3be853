/*
 * Leaves one chat room through topic/room/members.delete. On success it updates the cache and
 * broadcasts which rooms were left.
 */
package me.banter.android.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.banter.android.events.RoomsLeftEvent;
import me.banter.android.models.BanterCache;

public class ChatRoomsLeaveRequest extends Request {

    private List<Integer> mRoomIds;

    /**
     * Passed to the cache with the left room ids.
     */
    private boolean mKeepTopic;

    public ChatRoomsLeaveRequest(int roomId, boolean keepTopic) {

        mRoomIds = new ArrayList<Integer>(1);
        mRoomIds.add(roomId);

        mKeepTopic = keepTopic;

    }

    @Override
    public String getEndpoint() {
        return "topic/room/members.delete";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("room_ids", mRoomIds);
        return params;
    }

    /**
     * The cache changes only after the server confirms, and RoomsLeftEvent carries the same id
     * list. Errors are ignored, so a failed leave leaves the cache untouched.
     */
    @Override
    public void onResult(Object userData) {

        BanterCache.getInstance().onRoomsLeft(mRoomIds, mKeepTopic);
        BusProvider.getBus().post(new RoomsLeftEvent(mRoomIds));

    }

    @Override
    public void onError(String error, String errorDesc) {

    }

}
