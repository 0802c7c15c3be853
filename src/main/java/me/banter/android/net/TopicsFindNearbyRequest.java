/*
 * Finds topics near a location through topic/local.find, sending it as [longitude, latitude] under
 * "position" when one is given. The parent parses the results.
 */
package me.banter.android.net;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicsFindNearbyRequest extends TopicsFindRequest {
	
	Location mLocation;
	
	public TopicsFindNearbyRequest(Location location) {
		mLocation = location;
	}
	
	@Override
	public String getEndpoint() {
		return "topic/local.find";
	}

	@Override
	public Map<Object, Object> getParams() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		if (mLocation != null) {
			List<Double> pos = new ArrayList<Double>(2);
			pos.add(0, mLocation.getLongitude());
			pos.add(1, mLocation.getLatitude());
			params.put("position", pos);
		}
		return params;
	}

	@Override
	public void onError(String error, String payload) {
        // Forwards only the error text. The constructor sets no Response, so setResponse must be
        // called before an error arrives.
        mResponse.onError(error);
	}
}
