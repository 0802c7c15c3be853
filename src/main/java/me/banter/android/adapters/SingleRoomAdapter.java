package me.banter.android.adapters;

import android.content.Context;

/**
 * Adapter for a banter chat room, base class.
 *
 * Subclasses are
 * SingleChatRoomAdapter for rooms.
 * SingleConversationAdapter for conversations.
 *
 */
abstract public class SingleRoomAdapter extends MessageAdapter {
    /**
     * Holds either a chat room id or a conversation id, depending on the subclass.
     */
    protected final int mRoomOrConversationId;

    public SingleRoomAdapter(Context context, int roomOrConversationId) {
        super(context);
        mRoomOrConversationId = roomOrConversationId;
    }

}
