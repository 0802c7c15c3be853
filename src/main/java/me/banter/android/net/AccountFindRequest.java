/*
 * Looks up one account through account.find, either by numeric id or by username, and turns the
 * first record returned into a User.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.banter.android.BanterApplication;
import me.banter.android.models.User;

public class AccountFindRequest extends Request {

    public interface Response {
        public void onUserFound(User user);
        public void onUserNotFound();
        public void onError();
    }

    Response mResponse;

    String mUsername;
    int mUserId;

    /**
     * With no argument, the request looks up the signed-in user.
     */
    public AccountFindRequest(Response response) {
        mUserId = BanterApplication.getInstance().getUserId();
        mResponse = response;
    }

    public AccountFindRequest(int userId, Response response) {
        mUserId = userId;
        mResponse = response;
    }

    public AccountFindRequest(String username, Response response) {
        mUsername = username;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account.find";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();

        // An id above zero wins. The username constructor leaves mUserId at 0, so it falls to the
        // usernames branch. Either way the value is sent as a one-element array.
        if (mUserId > 0) {
            params.put("ids", new Integer[] {mUserId});
        } else {
            params.put("usernames", new String[] {mUsername});
        }

        return params;
    }

    @Override
    public void onResult(Object userMap) {
        Map<Object, Object> responseData = (Map<Object, Object>) userMap;

        List<?> data = (List<?>)responseData.get("data");
        // An empty data list means no match. When several records come back, only the first is
        // used.
        if (data.size() < 1) {
            mResponse.onUserNotFound();
            return;
        }

        User user = new User((Map<Object, Object>)data.get(0));
        mResponse.onUserFound(user);
    }

    @Override
    public void onError(String error, String errorDesc) {
        mResponse.onError();
    }

}
