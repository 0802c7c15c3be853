/*
 * Carries only the numeric id of the left conversation.
 */
package me.banter.android.events;

public class ConversationLeftEvent {

    public int conversationId;

    public ConversationLeftEvent(int conversationId) {
        this.conversationId = conversationId;
    }
}
