/*
 * Fetches new topics from topic/new.find with no parameters, parsed by the parent. Errors are
 * ignored.
 */
package me.banter.android.net;

import java.util.Map;

public class TopicsFindNewRequest extends TopicsFindRequest {

	@Override
	public String getEndpoint() {
		return "topic/new.find";
	}

	@Override
	public Map<Object, Object> getParams() {
		return null;
	}

    @Override
    public void onError(String error, String payload) {

    }
}
