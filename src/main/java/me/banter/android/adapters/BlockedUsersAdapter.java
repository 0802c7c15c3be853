/*
 * Loads the user's blocked users from BanterCache asynchronously in the constructor. Each result
 * replaces the inherited user list, refreshes the bound views and posts a BlockedUsersChangedEvent
 * on the bus.
 */
package me.banter.android.adapters;

import java.util.List;

import me.banter.android.events.BlockedUsersChangedEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.User;
import me.banter.android.net.BusProvider;

public class BlockedUsersAdapter extends UserListAdapter {

	public BlockedUsersAdapter() {
		BanterCache.getInstance().requestBlockedUsers(new BanterCache.RequestBlockedUsersResponse() {

			@Override
			public void onResult(List<User> users) {
				mUsers = users;
				notifyDataSetChanged();
				BusProvider.getBus().post(new BlockedUsersChangedEvent());
			}
		});
	}
}
