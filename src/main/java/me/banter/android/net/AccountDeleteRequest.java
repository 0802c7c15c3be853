/*
 * Request for the account.delete call, sent with no parameters; its result and any error are
 * ignored.
 */
package me.banter.android.net;

import java.util.Map;

public class AccountDeleteRequest extends Request {

    @Override
    public String getEndpoint() {
        return "account.delete";
    }

    @Override
    public Map<Object, Object> getParams() {
        return null;
    }

    @Override
    public void onResult(Object userData) {
    }

    @Override
    public void onError(String error, String errorDesc) {
    }

}
