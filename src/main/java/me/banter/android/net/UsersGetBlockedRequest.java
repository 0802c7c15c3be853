/*
 * Fetches the account's blocked users from the block lookup endpoint with no parameters. It reads
 * the list stored under the result map's "data" key, turns it into User objects and passes them to
 * the optional callback.
 */
package me.banter.android.net;

import java.util.List;
import java.util.Map;

import me.banter.android.models.User;

public class UsersGetBlockedRequest extends Request {
    private Response mResponse;
    
    public UsersGetBlockedRequest(Response response) {
        mResponse = response;
    }
    
    @Override
    public String getEndpoint() {
        return "account/blocks.find";
    }
    
    @Override
    public Map<Object, Object> getParams() {
        return null;
    }
    
    @Override
    public void onResult(Object obj) {
        List<Map<Object, Object>> rawAccounts = (List<Map<Object, Object>>) ((Map) obj).get("data");
        List<User> blockedUsers = User.parseRawList(rawAccounts);
        // The callback may be null, in which case the parsed list is dropped.
        if (mResponse != null)
            mResponse.onSuccess(blockedUsers);
    }

    @Override
    public void onError(String desc, String details) {
        
    }
    
    public static interface Response {
        public void onSuccess(List<User> blockedUsers);
    }
}
