/*
 * Sends the device's current position to account/location.update and reports success or failure to
 * an optional Response.
 */
package me.banter.android.net;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSessionLocationUpdateRequest extends Request {

    Location mLocation;
    Response mResponse;

    public interface Response {

        public void onSuccess();

        public void onError();

    }

    public AccountSessionLocationUpdateRequest(Location location, Response response) {
        mLocation = location;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "account/location.update";
    }

    @Override
    public Map<Object, Object> getParams() {

        Map<Object, Object> params = new HashMap<Object, Object>();

        // The list is longitude first, then latitude. With a null location the params map is sent
        // empty.
        if (mLocation != null) {
            List<Double> pos = new ArrayList<Double>(2);
            pos.add(0, mLocation.getLongitude());
            pos.add(1, mLocation.getLatitude());
            params.put("position", pos);
        }

        return params;

    }

    @Override
    public void onResult(Object userMap) {
        // The Response may be null; neither callback passes on the server payload.
        if (mResponse != null) {
            mResponse.onSuccess();
        }
    }

    @Override
    public void onError(String error, String errorDesc) {
        if (mResponse != null) {
            mResponse.onError();
        }
    }

}
