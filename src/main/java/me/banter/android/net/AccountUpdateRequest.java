/*
 * Collects only the account fields that the caller sets and sends them to account.update; a field
 * never set is left out of the map. The result is reported as its string form, and an error as one
 * combined message.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

public class AccountUpdateRequest extends Request {

    public interface Response {
        public void onResult(String resultString);
        public void onError(String errorString);
    }

    Map<Object, Object> mParams;

    Response mResponse;

    public AccountUpdateRequest(Response response) {
        mParams = new HashMap<Object, Object>();
        mResponse = response;
    }

    public void setUsername(String username) {
        mParams.put("username", username);
    }

    public void setAvatar(String avatar_url) {
        mParams.put("avatar_uri", avatar_url);
    }

    public void setBio(String bio) {
        mParams.put("bio", bio);
    }

    /**
     * The current and new passwords are always set together, so a password change carries both.
     */
    public void setPassword(String currentPassword, String newPassword) {
        mParams.put("current_password", currentPassword);
        mParams.put("password", newPassword);
    }

    @Override
    public String getEndpoint() {
        return "account.update";
    }

    @Override
    public Map<Object, Object> getParams() {
        return mParams;
    }

    @Override
    public void onResult(Object resultString) {
        mResponse.onResult(resultString.toString());
    }

    @Override
    public void onError(String error, String errorDesc) {
        // An error URI "a" with description "b" becomes "a: b".
        mResponse.onError(String.format("%s: %s", error, errorDesc));
    }

}
