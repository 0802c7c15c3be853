/*
 * Asks topic/children.find for the child topics of one topic id. The parent parses the results,
 * and errors are ignored.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

public class TopicsFindChildrenRequest extends TopicsFindRequest {

	int mTopicId;
	
	/**
	 * Sets no Response; unless setResponse is called, results are cached but not delivered.
	 */
	public TopicsFindChildrenRequest(int topic_id) {
		mTopicId = topic_id;
	}
	
	@Override
	public String getEndpoint() {
		return "topic/children.find";
	}

	@Override
	public Map<Object, Object> getParams() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("topic_id", mTopicId);
		return params;
	}

    @Override
    public void onError(String error, String payload) {

    }
}
