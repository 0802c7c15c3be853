package me.banter.android.events;

/**
* Indicates a new mention was received.  Can indicate if that mention was received in a public room or a private chat.
*/
public class NewMentionEvent {

    public enum RoomType {
        PublicRoom,
        PrivateRoom
    }

    public final int roomId;

    public final RoomType roomType;

    public final String fromUser;

    public NewMentionEvent(int roomId, RoomType roomType, String fromUser) {
        this.roomId = roomId;
        this.roomType = roomType;
        this.fromUser = fromUser;
    }
}
