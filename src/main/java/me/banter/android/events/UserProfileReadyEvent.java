/*
 * Carries the User whose profile is ready, in a public field.
 */
package me.banter.android.events;

import me.banter.android.models.User;

public class UserProfileReadyEvent {

    public User user;

    public UserProfileReadyEvent(User user) {
        this.user = user;
    }
}
