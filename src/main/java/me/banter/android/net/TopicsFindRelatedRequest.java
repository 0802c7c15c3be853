/*
 * Asks topic/related.find for topics related to one topic id. The parent parses and caches the
 * results, and errors reach the optional callback as the error text only.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

public class TopicsFindRelatedRequest extends TopicsFindRequest {

	int mTopicId;
	
	public TopicsFindRelatedRequest(int topic_id, Response response) {
        super(response);
		mTopicId = topic_id;
	}
	
	@Override
	public String getEndpoint() {
		return "topic/related.find";
	}

	@Override
	public Map<Object, Object> getParams() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("topic_id", mTopicId);
		return params;
	}

	@Override
	public void onError(String error, String payload) {
        if (mResponse != null) {
            mResponse.onError(error);
        }
    }
}
