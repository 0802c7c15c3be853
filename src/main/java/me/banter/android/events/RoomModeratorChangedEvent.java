package me.banter.android.events;

import me.banter.android.models.User;

/**
 * Fired when a user is added as a moderator or removed as a moderator.
 */
public class RoomModeratorChangedEvent {

       public enum ACTION {
               ADDED,
               REMOVED
       }

       public ACTION action;

       public int roomId;

       public User user;

       public RoomModeratorChangedEvent(ACTION action, int roomId, User user) {
               this.action = action;
               this.roomId = roomId;
               this.user = user;
       }
}
