/*
 * Creates a topic from a name, a protected flag and an optional position. The topic returned in
 * "data" is marked as a favorite, passed to BanterCache.favoriteUpdate and then handed to the
 * callback. Errors reach the callback as a single "error: payload" string.
 */
package me.banter.android.net;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.banter.android.models.BanterCache;
import me.banter.android.models.Topic;

public class TopicCreateRequest extends Request {

	public interface Response {
		void onTopicCreated(Topic topic);
        void onFail(String error);
	}

	final String mTopicName;
	final Boolean mIsProtected;
	final Response mResponse;
    final Location mPosition;
	
	public TopicCreateRequest(String name, Boolean isProtected, Location location, Response response) {
		mTopicName = name;
		mIsProtected = isProtected;
		mResponse = response;
        mPosition = location;
	}
	
	@Override
	public String getEndpoint() {
		return "topic.create";
	}

	@Override
	public Map<Object, Object> getParams() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("name", mTopicName);
		params.put("protected", mIsProtected);
        if (mPosition != null) {
            // The position goes out as [longitude, latitude], longitude first. For example,
            // latitude 52.5 and longitude 13.4 are sent as [13.4, 52.5]. Without a location, the
            // key is left out.
            List<Double> pos = new ArrayList<Double>(2);
            pos.add(0, mPosition.getLongitude());
            pos.add(1, mPosition.getLatitude());
            params.put("position", pos);
        }
		return params;
	}

	@Override
	public void onResult(Object obj) {
		Map<Object, Object> rawData = (Map<Object, Object>) ((Map<Object, Object>)obj).get("data");

		Topic newTopic = new Topic(rawData);
		// The favorite flag is set before favoriteUpdate, so the cache receives the topic already
		// marked as a favorite.
		newTopic.setIsFavorite(true);
        BanterCache.getInstance().favoriteUpdate(newTopic);
        mResponse.onTopicCreated(newTopic);
	}
	
    @Override
    public void onError(String error, String payload) {
        mResponse.onFail(String.format("%s: %s", error, payload));
    }
}
