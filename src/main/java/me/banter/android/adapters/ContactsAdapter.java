/*
 * Loads the user's friended users from BanterCache asynchronously in the constructor. Each result
 * replaces the user list, refreshes the views and posts a ContactsChangedEvent on the bus.
 */
package me.banter.android.adapters;

import java.util.List;

import me.banter.android.events.ContactsChangedEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.User;
import me.banter.android.net.BusProvider;

public class ContactsAdapter extends UserListAdapter {

	public ContactsAdapter() {
		BanterCache.getInstance().requestFriendedUsers(new BanterCache.RequestFriendedUsersResponse() {

			@Override
			public void onResult(List<User> users) {
				mUsers = users;
				notifyDataSetChanged();
				BusProvider.getBus().post(new ContactsChangedEvent());
			}
		});
	}
}
