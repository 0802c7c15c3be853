/*
 * Pages through conversations by handing them to RoomsPagerAdapter as RoomInfo entries. A
 * SingleConversationFragment is created for each room id.
 */
package me.banter.android.adapters;

import android.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import me.banter.android.fragments.SingleConversationFragment;
import me.banter.android.fragments.SingleRoomFragment;
import me.banter.android.models.Conversation;
import me.banter.android.models.RoomInfo;

public class ConversationsPagerAdapter extends RoomsPagerAdapter {

	public ConversationsPagerAdapter(FragmentManager fm, List<Conversation> conversationList) {
		// The conversations are copied into a new list, so removeRoom in the base class does not
		// change the caller's list.
		super(fm, new ArrayList<RoomInfo>(conversationList));
	}

	@Override
	protected SingleRoomFragment getNewFragment(int conversationId) {
		return SingleConversationFragment.newInstance(conversationId);
	}
}
