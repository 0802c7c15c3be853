/*
 * Carries the joined Conversation in a public, mutable field.
 */
package me.banter.android.events;

import me.banter.android.models.Conversation;

public class ConversationJoinedEvent {

    public Conversation conversation;

    public ConversationJoinedEvent(Conversation conversation) {
        this.conversation = conversation;
    }
}
