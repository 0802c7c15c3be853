/*
 * Logs in with a username and password and, on success, wires the session into the API singleton.
 * One constructor takes a User, uses its username and keeps it, so onResult skips parsing the
 * account from the reply. The other takes a bare username and builds the User from the reply's
 * "account" map. After storing the token and user id, it subscribes to the user channel and
 * rejoins previously joined rooms, in that order, then reports the user to the listener.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

import me.banter.android.models.User;

public class CreateSessionRequest extends Request
{

    String mUsername;
    String mPassword;
    Response mResponse;
    User mUser;

    public CreateSessionRequest(User user, String password, Response response)
    {
        // The delegating this(...) call must come first in Java, so mUser is assigned afterwards;
        // the string constructor leaves it null.
        this(user.getUsername(), password, response);
        mUser = user;
    }

    public CreateSessionRequest(String username, String password, Response response)
    {
        mUsername = username;
        mPassword = password;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account/session.create";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("username", mUsername);
        params.put("password", mPassword);
        return params;
    }

    @Override
    public void onResult(Object obj) {
        Map<Object, Object> response = (Map<Object, Object>)obj;
        Map<Object, Object> data = (Map<Object, Object>)response.get("data");
        String token = (String)data.get("token");

        // A User supplied to the constructor takes precedence over the reply's account data.
        if (mUser == null)
        {
            mUser = new User((Map<Object, Object>)data.get("account"));
        }

        // These three API calls run in a fixed order: the token and user id are set first, then
        // the user channel subscription, then the room rejoin.
        API.getInstance().setTokenAndUserId(token, mUser.getId(), mUser.getUsername());
        API.getInstance().subUserChannel();

        API.getInstance().joinPreviouslyJoinedRooms();

        // The listener is not null-checked here or in onError.
        mResponse.onSuccess(mUser);
    }

    @Override
    public void onError(String error, String payload) {
        mResponse.onError(error);
    }

    public interface Response {
        void onSuccess(User user);
        void onError(String error);
    }
}
