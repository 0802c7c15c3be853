/*
 * Asks account/external.find, with no parameters, for the account's linked external entries, and
 * reports the account_id of the primary one to the Response.
 */
package me.banter.android.net;

import java.util.ArrayList;
import java.util.Map;

public class AccountExternalFindEmailRequest extends Request {

    Response mResponse;

    public interface Response {
        public void onSuccess(String email);
        public void onError();
    }

    public AccountExternalFindEmailRequest(Response response) {
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account/external.find";
    }

    @Override
    public Map<Object, Object> getParams() {
        return null;
    }

    /**
     * Checks the data entries in order and returns the first whose is_primary is true; entries
     * with a missing or false flag are skipped. With no primary entry, or an empty list, onSuccess
     * receives null, so callers must treat null as none found.
     */
    @Override
    public void onResult(Object userMap) {
        Map<Object, Object> responseData = (Map<Object, Object>) userMap;

        ArrayList<Map<Object, Object>> emails = (ArrayList<Map<Object, Object>>)responseData.get("data");

        for (Map<Object, Object> email : emails) {
            Boolean primary = (Boolean) email.get("is_primary");
            if (primary != null && primary) {
                mResponse.onSuccess((String) email.get("account_id"));
                return;
            }
        }

        mResponse.onSuccess(null);
    }

    @Override
    public void onError(String error, String errorDesc) {
        mResponse.onError();
    }

}
