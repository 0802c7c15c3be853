/*
 * Searches topics through topic.find by text query, by location, or both if both fields were set.
 * Only the non-null fields are sent, so a request built from one constructor carries just that one
 * key.
 */
package me.banter.android.net;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicsFindSearchRequest extends TopicsFindRequest {
	
	Location mLocation;
	String mQuery;
	
	/**
	 * This constructor and the Location one set no Response, so results are delivered only if
	 * setResponse is called.
	 */
	public TopicsFindSearchRequest(String query) {
		mQuery = query;
	}

	public TopicsFindSearchRequest(String query, Response response) {
        super(response);
		mQuery = query;
	}

    public TopicsFindSearchRequest(Location location) {
		mLocation = location;
	}

	@Override
	public String getEndpoint() {
		return "topic.find";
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
        if (mQuery != null) {
            params.put("query", mQuery);
        }
		return params;
	}

    @Override
    public void onError(String error, String payload) {
        if (mResponse != null) {
            mResponse.onError(error);
        }
    }
}
