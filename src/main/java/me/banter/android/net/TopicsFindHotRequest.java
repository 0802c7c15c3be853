/*
 * Fetches topics from topic/active.find with no parameters, parsed by the parent class. Errors are
 * ignored.
 */
package me.banter.android.net;

import java.util.Map;

public class TopicsFindHotRequest extends TopicsFindRequest {

	@Override
	public String getEndpoint() {
		return "topic/active.find";
	}

	@Override
	public Map<Object, Object> getParams() {
		return null;
	}

    @Override
    public void onError(String error, String payload) {

    }
}
