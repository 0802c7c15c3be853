/*
 * Carries the list of joined rooms as given, without copying it.
 */
package me.banter.android.events;

import java.util.List;

import me.banter.android.models.ChatRoomInfo;

public class RoomsJoinedEvent {

    public List<ChatRoomInfo> rooms;

    public RoomsJoinedEvent(List<ChatRoomInfo> rooms) {
        this.rooms = rooms;
    }
}
