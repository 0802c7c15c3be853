/*
 * Adds or removes one user as a friend, with the direction fixed at construction. On success it
 * updates the cache, tells the caller and broadcasts a contacts change.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

import me.banter.android.events.ContactsChangedEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.User;

public class AddOrRemoveFriendRequest extends Request {

    User mUser;

    Response mResponse;

    boolean mIsAddingFriend;

    public interface Response {
        public void onResult(boolean isAdding);
        public void onError(boolean wasAdding);
    }

    public AddOrRemoveFriendRequest(User user, boolean isAddingFriend, Response response) {
        mUser = user;
        mResponse = response;
        mIsAddingFriend = isAddingFriend;
    }

    @Override
    public String getEndpoint() {
        // The flag picks friends.create to add and friends.delete to remove; both send just the
        // user's account_id.
        return mIsAddingFriend ? "account/friends.create": "account/friends.delete";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("account_id", mUser.getId());
        return params;
    }

    @Override
    public void onResult(Object userMap) {
        // The cache is updated before the Response runs, so its handler reads the new contact
        // state. ContactsChangedEvent follows it every time.
        BanterCache.getInstance().onUserContactStatusChanged(mUser, mIsAddingFriend);
        mResponse.onResult(mIsAddingFriend);
        BusProvider.getBus().post(new ContactsChangedEvent());
    }

    @Override
    public void onError(String error, String errorDesc) {
        // Reports the direction that was attempted.
        mResponse.onError(mIsAddingFriend);
    }

}
