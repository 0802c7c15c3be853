/*
 * Message subtype for private conversations; both constructors delegate to Message unchanged.
 */
package me.banter.android.models;

import java.util.Map;

public class ConversationMessage extends Message {
    public ConversationMessage(Map<Object, Object> rawData) {
        super(rawData);
    }

    public ConversationMessage(CONTENT_TYPE contentType, String message, boolean isPending) {
        super(contentType, message, isPending);
    }
}
