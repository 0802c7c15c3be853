/*
 * Base pager for room pages, keyed by each RoomInfo's room id. Subclasses supply the fragment type
 * through getNewFragment. An optional prefilled message is attached to the page whose room id
 * matches. removeRoom drops a room by id, then forces every page to be rebuilt.
 */
package me.banter.android.adapters;

import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import me.banter.android.fragments.SingleRoomFragment;
import me.banter.android.models.RoomInfo;

public abstract class RoomsPagerAdapter extends FragmentStatePagerAdapter {
	/*
	 * Message to prefill in the fragment of the matching room
	 */
	protected PrePopulatedMessage prepopulatedMessage;

	protected class PrePopulatedMessage {
		public String message;
		public int roomId;

		public PrePopulatedMessage(String message, int roomId) {
			this.message = message;
			this.roomId = roomId;
		}
	}

	public void setPrePopulatedMessage(String message, int roomId) {
		// Only one prefilled message is held at a time, and a new call replaces the earlier one
		// for any room.
		prepopulatedMessage = new PrePopulatedMessage(message, roomId);
	}

	protected ArrayList<RoomInfo> mRoomInfoList;

	RoomsPagerAdapter(FragmentManager fm, ArrayList<RoomInfo> roomInfoList) {
		super(fm);
		mRoomInfoList = roomInfoList;
	}

	@Override
	public int getCount() {
		return mRoomInfoList.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Every fragment is reported as changed. After notifyDataSetChanged the pager recreates
		// all pages, so pages after a removed room shift into place.
		return POSITION_NONE;
	}

	@Override
	public SingleRoomFragment getItem(int position) {
		RoomInfo roomInfo = mRoomInfoList.get(position);
		SingleRoomFragment frag = getNewFragment(roomInfo.getRoomId());

		// The prefill is applied each time a fragment for that room is created. It is never
		// cleared here.
		if (prepopulatedMessage != null && prepopulatedMessage.roomId == roomInfo.getRoomId()) {
			frag.setPrePopulatedMessage(prepopulatedMessage.message);
		}

		return frag;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// A new fragment is created just to read the room name for the title.
		SingleRoomFragment rf = getItem(position);
		return rf.getRoomName();
	}

	public int getRoomIdForPosition(int position) {
		/* Throws if position is out of range. */
		return mRoomInfoList.get(position).getRoomId();
	}

	private int getPositionFromRoomId(int roomId) {
		// Returns the first position with that room id, or -1 when no room matches.
		int position = -1;
		final int size = mRoomInfoList.size();
		for (int j = 0; j < size; ++j) {
			if (mRoomInfoList.get(j).getRoomId() == roomId) {
				position = j;
				break;
			}
		}
		return position;
	}

	public void removeRoom(int roomId) {

		int positionToRemove = getPositionFromRoomId(roomId);
		/* Only remove when the room was found. */
		if (positionToRemove != -1) {
			mRoomInfoList.remove(positionToRemove);
			notifyDataSetChanged();
		}
	}

	protected abstract SingleRoomFragment getNewFragment(int roomId);
}
