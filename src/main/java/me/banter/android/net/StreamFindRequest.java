/*
 * Fetches the stream of recent messages across rooms, sending no parameters. The raw messages are
 * grouped by room_id, each group is cached through BanterCache.cacheMessagesForRoom, and the
 * combined cached results go out in one onSuccess call. Errors are ignored.
 */
package me.banter.android.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.banter.android.models.BanterCache;
import me.banter.android.models.Message;

public class StreamFindRequest extends Request {

    public interface Response {
        void onSuccess(List<Message> messages);
    }

    private Response mResponse;

    public StreamFindRequest(Response response) {
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "stream.find";
    }

    @Override
    public HashMap<Object, Object> getParams() {
        return null;
    }

    @Override
    public void onResult(Object obj) {
        Map<Object, Object> resultsMap = (Map<Object,Object>) obj;
        List<Map<Object, Object>> messagesList = ((List<Map<Object, Object>>) resultsMap.get("data"));

        List<Map<Object, Object>> roomMessages;
        List<Message> messages = new ArrayList<Message>();
        BanterCache banterCache = BanterCache.getInstance();
        // Each pass takes the room of the first remaining message, collects every message with
        // that room id, removes them from the server's list in place, and caches them. Example:
        // room ids [3, 5, 3] give a group of two for room 3, then a group of one for room 5. The
        // output is therefore ordered by each room's first appearance.
        while (messagesList.size() > 0) {
            int currentRoomId = ((Number) messagesList.get(0).get("room_id")).intValue();
            roomMessages = new ArrayList<Map<Object, Object>>();
            for (Map<Object, Object> rawMsg : messagesList) {
                if (((Number) rawMsg.get("room_id")).intValue() == currentRoomId) {
                    roomMessages.add(rawMsg);
                }
            }
            messagesList.removeAll(roomMessages);
            messages.addAll(banterCache.cacheMessagesForRoom(roomMessages, currentRoomId));
        }

        mResponse.onSuccess(messages);
    }

    @Override
    public void onError(String error, String payload) {

    }
}
