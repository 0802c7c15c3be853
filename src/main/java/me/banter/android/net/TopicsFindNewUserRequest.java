/*
 * Fetches topics from topic/new_user.find with no parameters for the given Response. Parsing and
 * caching come from the parent, and errors are ignored.
 */
package me.banter.android.net;

import java.util.Map;

public class TopicsFindNewUserRequest extends TopicsFindRequest {

    public TopicsFindNewUserRequest(Response response) {
        super(response);
    }


    public String getEndpoint() {
		return "topic/new_user.find";
	}

	@Override
	public Map<Object, Object> getParams() {
		return null;
	}

    @Override
    public void onError(String error, String payload) {

    }
}
