/*
 * Registers a push token with the account as a device of type "gcm". It is fire-and-forget: no
 * listener is taken, and both the result and any error are ignored.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

public class DeviceCreateRequest extends Request
{

    String mToken;

    public DeviceCreateRequest(String token)
    {
        mToken = token;
    }

    @Override
    public String getEndpoint() {
        return "account/devices.create";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        // The type value is fixed; only the token varies between requests.
        params.put("type", "gcm");
        params.put("token", mToken);
        return params;
    }

    @Override
    public void onResult(Object obj) {
        //don't care
    }

    @Override
    public void onError(String error, String payload)
    {
        //don't care
    }
}
