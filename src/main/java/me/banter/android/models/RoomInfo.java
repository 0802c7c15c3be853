/*
 * Holds per-room state shared by the concrete room kinds: mention and unread flags, moderator
 * status, members, membership state and notification mode. Each subclass supplies the room name.
 * UpdateFields lets an existing instance take on a newer one's values in place.
 */
package me.banter.android.models;

import java.lang.reflect.Field;
import java.util.List;

public abstract class RoomInfo {
    public enum NotificationType {
        mentions,
        off,
        on;

        // cycles to the next notification type, wrapping around
        public NotificationType rotate() {
            NotificationType[] vals = NotificationType.values();
            // Order follows the declaration, so on wraps back to mentions: ordinal 2 plus 1 is 3,
            // and 3 mod 3 is 0.
            return vals[(this.ordinal()+1) % vals.length];
        }

        @Override
        public String toString() {
            // Entries line up with the declaration order, so each value prints as its own constant
            // name.
            String[] vals = {"mentions", "off", "on"};
            return vals[this.ordinal()];
        }

        public static NotificationType fromString(String roomNotification) {
            // Matching is exact and case-sensitive; an unknown string throws
            // IllegalArgumentException and null throws NullPointerException.
            return NotificationType.valueOf(roomNotification);
        }
    }

    // the state of a user in a room
    public enum MemberState {
        joined,
        banned,
        unbanned,
        access_denied
    }

    protected boolean mHasMentions;
    protected boolean hasNewMessages = false;
    protected int mRoomId;
    protected boolean mRoomModerator = false;
    protected List<User> mMembers;
    protected MemberState mMemberState = null;

    /**
     * New rooms start with notifications on until set otherwise.
     */
    protected NotificationType mNotifications = NotificationType.on;

    public boolean hasMentions() {
        return mHasMentions;
    }

    public void setHasMentions(boolean hasMentions) {
        mHasMentions = hasMentions;
    }

    public void setHasNewMessages(boolean hasNewMessages) {
        this.hasNewMessages = hasNewMessages;
    }

    public boolean getHasNewUnreadMessages() {
        return hasNewMessages;
    }

    public int getRoomId() {
        return mRoomId;
    }

    public boolean isRoomModerator() {
        return mRoomModerator;
    }

    public void setRoomModerator(boolean moderator) {
        mRoomModerator = moderator;
    }

    public List<User> getMembers() {
        return mMembers;
    }

    public NotificationType getNotifications() {
        return mNotifications;
    }

    public void setNotifications(NotificationType notifications) {
        mNotifications = notifications;
    }

    public MemberState getMemberState() {
        return mMemberState;
    }

    public void setMemberState(MemberState memberState) {
        mMemberState = memberState;
    }

    abstract public String getRoomName();

    public void UpdateFields(RoomInfo roomInfo) {
        // Only fields declared on RoomInfo are copied, so subclass fields stay as they were.
        // Values are assigned by reference, so both objects then share the same members list. Any
        // field that fails to copy is skipped silently.
        Field[] fields = RoomInfo.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                Object val = field.get(roomInfo);
                field.set(this, val);
            } catch (Exception ignored) {
            }
        }
    }

}
