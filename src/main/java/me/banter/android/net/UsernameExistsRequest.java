/*
 * Checks whether a username is taken by sending it as the only parameter to the username lookup
 * endpoint. The outcome maps onto two callbacks: any result means the name exists, and any error
 * means it does not.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

public class UsernameExistsRequest extends Request {
    private Response mResponse;
    private String mUsername;
    
    public UsernameExistsRequest(String username, Response response) {
        mUsername = username;
        mResponse = response;
    }
    
    @Override
    public String getEndpoint() {
        return "account/username.find";
    }
    
    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("username", mUsername);
        return params;
    }
    
    @Override
    public void onResult(Object obj) {
        mResponse.usernameExists();
    }

    @Override
    public void onError(String desc, String details) {
        // Every error path, whatever its description, is reported as the name not existing.
        mResponse.usernameDoesNotExist();
    }
    
    public static interface Response {
        public void usernameExists();
        public void usernameDoesNotExist();
    }
}
