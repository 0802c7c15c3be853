/*
 * Invites a set of accounts to one room through invite.create, sending the ids as "account_ids"
 * next to "room_id". The callback hears only that the invites were sent or that the call failed;
 * no server data reaches it.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RoomInviteUsersToRoomRequest extends Request {

    public interface Response {
        void invitesSent();
        void onFail();
    }

	private int mRoomId;

	private Set<Integer> mUserIds;

    private Response mResponse;
	
	public RoomInviteUsersToRoomRequest(int roomId, Set<Integer> userIds, Response response) {
		mRoomId = roomId;
		mUserIds = userIds;
        mResponse = response;
	}

    /**
     * Convenience factory that wraps a single user id in a one-element HashSet, so a caller
     * inviting one user need not build the set.
     */
    public static RoomInviteUsersToRoomRequest InviteUserToRoom(int roomId, int userId, Response response) {
        Set<Integer> userIds = new HashSet<Integer>();
        userIds.add(userId);
        return new RoomInviteUsersToRoomRequest(roomId, userIds, response);
    }
	
	@Override
	public String getEndpoint() {
		return "invite.create";
	}

	@Override
	public Map<Object, Object> getParams() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("account_ids", mUserIds);
		params.put("room_id", mRoomId);
		return params;
	}

	@Override
	public void onResult(Object obj) {
        mResponse.invitesSent();
	}

    @Override
    public void onError(String error, String payload) {
        mResponse.onFail();
    }
}
