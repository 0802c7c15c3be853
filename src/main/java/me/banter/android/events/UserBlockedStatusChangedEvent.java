/*
 * Immutable pair of the affected user and the wasBlocked flag, both set once in the constructor.
 */
package me.banter.android.events;

import me.banter.android.models.User;

/**
 * Indicates a user's blocked status has changed.
 */
public class UserBlockedStatusChangedEvent {

    public final User user;

    public final boolean wasBlocked;

    public UserBlockedStatusChangedEvent(User user, boolean wasBlocked) {
        this.user = user;
        this.wasBlocked = wasBlocked;
    }
}
