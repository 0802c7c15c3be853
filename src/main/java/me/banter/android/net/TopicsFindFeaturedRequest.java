/*
 * Fetches featured topics from topic/featured.find with no parameters. The parent does the
 * parsing, and errors are ignored.
 */
package me.banter.android.net;

import java.util.Map;

public class TopicsFindFeaturedRequest extends TopicsFindRequest {

	@Override
	public String getEndpoint() {
		return "topic/featured.find";
	}

	@Override
	public Map<Object, Object> getParams() {
		return null;
	}

    @Override
    public void onError(String error, String payload) {

    }
}
