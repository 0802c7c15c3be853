package me.banter.android.events;

/**
* Indicates the rooms are being rejoined.
*/
public class RejoiningRoomsEvent {
}
