/*
 * Message subtype for public chat rooms; each constructor passes straight to Message and adds no
 * state.
 */
package me.banter.android.models;

import java.util.Map;

public class ChatRoomMessage extends Message {
    public ChatRoomMessage(Map<Object, Object> rawData) {
        super(rawData);
    }
    public ChatRoomMessage(CONTENT_TYPE contentType, String message, boolean isPending) {
        super(contentType, message, isPending);
    }

    public ChatRoomMessage(CONTENT_TYPE contentType, int roomId) {
        super(contentType, roomId);
    }
}
