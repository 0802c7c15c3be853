package me.banter.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import me.banter.android.models.User;
import me.banter.android.ui.ViewFactory;

/**
 * An adapter for showing a list of users with their usernames and avatars.
 * 
 */
public class UserListAdapter extends BaseAdapter {
	protected List<User> mUsers;

	@Override
	public int getCount() {
		return mUsers == null ? 0 : mUsers.size();
	}

	@Override
	public Object getItem(int index) {
		return mUsers.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Every row has id 0, so row ids cannot tell users apart.
		return 0;
	}
		

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		User user = mUsers.get(index);

		// Builds a new cell every time and never reuses the recycled view.
		return ViewFactory.getInstance().getUserCell(user);
	}

	/**
	 * Insert a user into the list and notifyDatasetchanged
	 */
	public void insert(int index, User user) {
		mUsers.add(index, user);
		notifyDataSetChanged();
	}

	/**
	 * Remove a user from the list and notifyDatasetChanged
	 */
	public void remove(User user) {
		// Finds the user with equals, so the object passed in can be a different instance equal to
		// the one stored.
		int index = getUserIndex(user);
		// users not in the list are ignored
		if (index >= 0) {
			mUsers.remove(index);
		}
		notifyDataSetChanged();
	}
	
	public int getUserIndex(User user) {
		return mUsers.indexOf(user);
	}
}
