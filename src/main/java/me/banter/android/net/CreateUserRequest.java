/*
 * Creates a new account and then logs it in by chaining a CreateSessionRequest. The account built
 * from the reply's "data" map is passed along with the same password, so the session request
 * reuses that User instead of parsing one again. The final onSuccess or onError reaches the
 * listener given here.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

import me.banter.android.models.User;

public class CreateUserRequest extends Request
{

    String mUsername;
    String mPassword;
    CreateSessionRequest.Response mResponse;

    public CreateUserRequest(String username, String password, CreateSessionRequest.Response response)
    {
        mUsername = username;
        mPassword = password;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account.create";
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

        User u = new User(data);
        // Success is reported only by the chained session request; an account that is created but
        // fails to log in surfaces through that request's onError.
        new CreateSessionRequest(u, mPassword, mResponse).execute();

    }

    @Override
    public void onError(String error, String payload) {
        // Creation errors go to the same listener type that session errors use, with only the
        // error code.
        mResponse.onError(error);
    }
}
