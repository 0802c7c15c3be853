/*
 * Carries the ids of rooms left, holding the caller's list itself.
 */
package me.banter.android.events;

import java.util.List;

public class RoomsLeftEvent {

    public List<Integer> roomIds;

    public RoomsLeftEvent(List<Integer> roomIds) {
        this.roomIds = roomIds;
    }
}
