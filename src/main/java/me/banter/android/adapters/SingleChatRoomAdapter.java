package me.banter.android.adapters;

import android.content.Context;

/**
 * Adapter for a banter chat room, the messages which the user sees
 * in the chat room.
 *
 */
public class SingleChatRoomAdapter extends SingleRoomAdapter {

	/**
	 * Carries a chat room id as the room-or-conversation id.
	 */
	public SingleChatRoomAdapter(Context context, int chatRoomId) {
		super(context, chatRoomId);
	}
}
