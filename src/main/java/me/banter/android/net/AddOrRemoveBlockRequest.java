/*
 * Blocks or unblocks one user, with the direction fixed at construction. On success it updates the
 * cache and tells the caller.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

import me.banter.android.events.BlockedUsersChangedEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.User;

public class AddOrRemoveBlockRequest extends Request {

    User mUser;

    Response mResponse;

    boolean mIsBlocking;

    public interface Response {
        public void onResult(boolean isBlocking);
        public void onError(boolean wasBlocking);
    }

    public AddOrRemoveBlockRequest(User user, boolean isBlocking, Response response) {
        mUser = user;
        mResponse = response;
        mIsBlocking = isBlocking;
    }

    @Override
    public String getEndpoint() {
        // The flag picks the create endpoint to block and the delete endpoint to unblock; both
        // send just the user's account_id.
        return mIsBlocking ? "account/blocks.create": "account/blocks.delete";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("account_id", mUser.getId());
        return params;
    }

    @Override
    public void onResult(Object userData) {
        // The cache is updated before the callback, so listeners see the new state.
        // BlockedUsersChangedEvent is posted only when a Response was given.
        BanterCache.getInstance().onUserBlockedStatusChanged(mUser, mIsBlocking);
        if (mResponse != null) {
            mResponse.onResult(mIsBlocking);
            BusProvider.getBus().post(new BlockedUsersChangedEvent());
        }
    }

    @Override
    public void onError(String error, String errorDesc) {
        // Passes back the direction that was attempted, so the caller can undo an optimistic
        // change.
        mResponse.onError(mIsBlocking);
    }

}
