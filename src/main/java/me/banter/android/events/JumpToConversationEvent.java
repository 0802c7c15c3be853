/*
 * Pairs a room id with a prePopulatedMessage string; both are public and set in the constructor.
 */
package me.banter.android.events;

public class JumpToConversationEvent {

    public int roomId;

    public String prePopulatedMessage;

    public JumpToConversationEvent(int roomId, String prePopulatedMessage) {
        this.roomId = roomId;
        this.prePopulatedMessage = prePopulatedMessage;
    }
}
