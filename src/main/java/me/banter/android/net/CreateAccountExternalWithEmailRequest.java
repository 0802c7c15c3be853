/*
 * Registers a new external account identified by an email address and password, tagged with
 * account_type "email". The email is sent under the "account_id" key. Success and failure are both
 * forwarded to the listener, which must be non-null because neither path checks it.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

public class CreateAccountExternalWithEmailRequest extends Request
{

    String mEmail;
    String mPassword;
    Response mResponse;

    public CreateAccountExternalWithEmailRequest(String email, String password, Response response)
    {
        mEmail = email;
        mPassword = password;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account/external.create";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("account_id", mEmail);
        params.put("password", mPassword);
        params.put("account_type", "email");
        return params;
    }

    @Override
    public void onResult(Object obj)
    {
        mResponse.onSuccess();
    }

    @Override
    public void onError(String error, String payload)
    {
         // Only the error code reaches the listener; the payload string is dropped.
         mResponse.onError(error);
    }

    public interface Response
    {
        void onSuccess();
        void onError(String error);
    }
}
