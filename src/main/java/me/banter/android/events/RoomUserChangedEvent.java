/*
 * Reports a user joining, leaving or being banned from the room with the given id.
 */
package me.banter.android.events;

import me.banter.android.models.User;

public class RoomUserChangedEvent {

    public enum ACTION {
        JOINED,
        LEFT,
        BANNED
    }

    public ACTION action;

    public int roomId;

    public User user;

    public RoomUserChangedEvent(ACTION action, int roomId, User user) {
        this.action = action;
        this.roomId = roomId;
        this.user = user;
    }
}
