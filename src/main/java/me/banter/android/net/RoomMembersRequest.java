/*
 * Fetches the members of one room and parses the "data" list into User objects. It records those
 * users in BanterCache as having joined that room, then hands the same list to the callback.
 * Errors produce no callback at all.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.banter.android.models.BanterCache;
import me.banter.android.models.User;

public class RoomMembersRequest extends Request {

    public interface Response {
        void onResult(List<User> users);
    }

	int mRoomId;

    Response mResponse;
	
	public RoomMembersRequest(int roomId, Response response) {
		mRoomId = roomId;
        mResponse = response;
	}
	
	@Override
	public String getEndpoint() {
		return "topic/room/members.find";
	}

	@Override
	public Map<Object, Object> getParams() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("room_id", mRoomId);
		return params;
	}

	@Override
	public void onResult(Object obj) {
		Object rawUserList = ((Map<Object, Object>)obj).get("data");
		List<User> users = User.parseRawList((List<Map<Object, Object>>) rawUserList);
        // The cache is updated first, so listeners that read it inside the callback see the fresh
        // membership.
        BanterCache.getInstance().userJoinedRoom(mRoomId, users);
        mResponse.onResult(users);
	}

    @Override
    public void onError(String error, String payload) {
    }
}
