package me.banter.android.events;

/**
 * An event which indicates an image should be uploaded, and how that image should be used when it completes
 * uploading.
 */
public class SubmitImageEvent {

    public static final int PROFILE_IMAGE = -999;

    public final byte[] bytes;

    public final int roomId;

    public final String mimeType;

    public SubmitImageEvent(byte[] bytes, String mimeType, int roomId) {
        this.bytes = bytes;
        this.roomId = roomId;
        this.mimeType = mimeType;
    }
}
