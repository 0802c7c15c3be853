/*
 * Empty marker class; its type is its whole message.
 */
package me.banter.android.events;

public class RejoiningRoomsCompleteEvent {
}
