/*
 * Joins the rooms of one or more topics through topic/room/members.create. The returned "data"
 * list is parsed into ChatRoomInfo objects, recorded with BanterCache.onRoomsJoined, then passed
 * to the callback. Errors reach onFail as an "error: payload" string. Request.compareTo ranks this
 * type ahead of every other request.
 */
package me.banter.android.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;

public class TopicsJoinRequest extends Request {

    public interface Response {
        void onResult(List<ChatRoomInfo> rooms);
        public void onFail(String message);
    }

	List<Integer> mTopicIds;

    Response mResponse;

	public TopicsJoinRequest(List<Integer> topicIds, Response response) {
		mTopicIds = topicIds;
        mResponse = response;
	}

    /**
     * The single-topic form wraps the id in a new one-element list.
     */
    public TopicsJoinRequest(Integer topicId, Response response) {
        mTopicIds = new ArrayList<Integer>();
        mTopicIds.add(topicId);
        mResponse = response;
    }
	
	@Override
	public String getEndpoint() {
		return "topic/room/members.create";
	}

	@Override
	public Map<Object, Object> getParams() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("topic_ids", mTopicIds);
		return params;
	}

	@Override
	public void onResult(Object obj) {
		Object rawList = ((Map<Object, Object>)obj).get("data");
		List<ChatRoomInfo> rooms = ChatRoomInfo.parseRawList((List<Map<Object, Object>>) rawList);
        // The cache learns of the joined rooms before the callback runs.
        BanterCache.getInstance().onRoomsJoined(rooms);
        mResponse.onResult(rooms);
	}

    @Override
    public void onError(String error, String payload) {
        mResponse.onFail(String.format("%s: %s", error, payload));
    }
}
