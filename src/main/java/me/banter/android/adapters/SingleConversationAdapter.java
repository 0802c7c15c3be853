package me.banter.android.adapters;

import android.content.Context;

/**
 * Adapter for a banter conversation, the messages which the user sees
 * in the conversation.
 *
 */
public class SingleConversationAdapter extends SingleRoomAdapter {

	/**
	 * Carries a conversation id as the room-or-conversation id.
	 */
	public SingleConversationAdapter(Context context, int conversationId) {
		super(context, conversationId);
	}

}
