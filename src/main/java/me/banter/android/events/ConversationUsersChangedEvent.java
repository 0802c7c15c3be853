/*
 * Reports users joining or leaving a conversation, with the conversation id and the affected
 * users.
 */
package me.banter.android.events;

import java.util.ArrayList;
import java.util.List;

import me.banter.android.models.User;

public class ConversationUsersChangedEvent {

    public ACTION action;

    public int conversationId;

    public List<User> users;

    public ConversationUsersChangedEvent(ACTION action, int conversationId, List<User> users) {
        this.action = action;
        this.conversationId = conversationId;
        // Copies the list, so later changes to the caller's list do not alter the event.
        this.users = new ArrayList<>(users);
    }

    public enum ACTION {
        JOINED,
        LEFT
    }
}
