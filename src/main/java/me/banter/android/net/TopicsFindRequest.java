/*
 * Shared result handling for topic searches: subclasses supply the endpoint and the params.
 * onResult turns each raw topic in "data" into a Topic, reusing the cached instance when
 * BanterCache already holds one with that id. The list keeps the server's order and goes to the
 * optional callback.
 */
package me.banter.android.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.banter.android.models.BanterCache;
import me.banter.android.models.Topic;

public abstract class TopicsFindRequest extends Request {

    public interface Response {
        void onTopicsReady(List<Topic> topics);
        void onError(String error);
    }

    Response mResponse;

    public TopicsFindRequest(Response response) {
        mResponse = response;
    }

    public TopicsFindRequest() {
    }

    public void setResponse(Response response) {
        mResponse = response;
    }

    @Override
	public void onResult(Object result) {
		Map<Object, Object> resultsMap = (Map<Object,Object>) result;
        List<Map<Object, Object>> topicMaps = ((List<Map<Object, Object>>) resultsMap.get("data"));

        List<Topic> topics = new ArrayList<Topic>(topicMaps.size());
        for (Map<Object, Object> rawTopic : topicMaps) {
            Topic topic;

            int topicId = ((Number) rawTopic.get("id")).intValue();
            topic = BanterCache.getInstance().getCachedTopic(topicId);
            // On a cache hit, the existing Topic is updated in place with updateServerInfo, so
            // every holder of it sees the new data. On a miss, a new Topic is created and cached.
            if (topic == null) {
                topic = new Topic(rawTopic);
                BanterCache.getInstance().addTopicToCache(topic);
            } else {
                topic.updateServerInfo(rawTopic);
            }

            topics.add(topic);
        }
        if (mResponse != null) {
            mResponse.onTopicsReady(topics);
        }
	}
}
