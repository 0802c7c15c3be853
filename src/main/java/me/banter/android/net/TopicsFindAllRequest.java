/*
 * Lists all topics from topic/all.find, sending no parameters and reusing the parent's parsing and
 * caching of results. Errors are ignored.
 */
package me.banter.android.net;

import java.util.Map;

public class TopicsFindAllRequest extends TopicsFindRequest {

    public TopicsFindAllRequest() {}

    public TopicsFindAllRequest(Response response) {
        super(response);
    }


    public String getEndpoint() {
		return "topic/all.find";
	}

	@Override
	public Map<Object, Object> getParams() {
		return null;
	}

    @Override
    public void onError(String error, String payload) {

    }
}
