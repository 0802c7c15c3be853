/*
 * Looks up specific topics by id through topic.find, sending the list under "ids". Results go
 * through the parent's cache-aware parsing, and errors are ignored.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicsFindByIdRequest extends TopicsFindRequest {

    /**
     * Sent exactly as given, duplicates included.
     */
    List<Integer> topicIds;

    public TopicsFindByIdRequest(List<Integer> topicIds, Response response) {
        super(response);
        this.topicIds = topicIds;
    }

    @Override
    public String getEndpoint() {
        return "topic.find";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("ids", topicIds);

        return params;
    }

    @Override
    public void onError(String error, String payload) {

    }
}
