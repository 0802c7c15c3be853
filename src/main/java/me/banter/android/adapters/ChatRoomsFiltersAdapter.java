/*
 * Backs the chat-rooms pager with four tabs: hot, new, nearby and my topics. Their list adapters
 * live in static fields and are built by the first constructor call. Every later pager instance
 * reuses them, so loaded data survives the pager being recreated. Each page is a retained
 * TopicsListFragment subtype wired to its shared adapter. refreshAdapters reloads hot and new,
 * then reloads nearby once a location arrives. Because those adapters are only created in the
 * constructor, refreshAdapters needs at least one instance to exist first.
 */
package me.banter.android.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.location.Location;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;

import me.banter.android.fragments.MyTopicsListFragment;
import me.banter.android.fragments.TopicsListFragment;
import me.banter.android.fragments.TopicsNearbyListFragment;
import me.banter.android.net.AccountSessionLocationUpdateRequest;
import me.banter.android.net.TopicsFindHotRequest;
import me.banter.android.net.TopicsFindNearbyRequest;
import me.banter.android.net.TopicsFindNewRequest;
import me.banter.android.ui.ViewFactory;
import me.banter.android.util.LocationUtil;

public class ChatRoomsFiltersAdapter extends FragmentStatePagerAdapter {
	// Shared by all instances; created only once
	private static TopicsAdapter sHotAdapter;
	private static TopicsAdapter sNewAdapter;
	private static ChatNearbyTopicsAdapter sNearbyAdapter;
	private static MergeAdapter sMyTopicsAdapter;
	private static FavoriteTopicsAdapter sFavoritesAdapter;
	private static TopicsAdapter sHistoryAdapter;
	/**
	 * The order of this list defines the page positions: 0 hot, 1 new, 2 nearby, 3 my topics.
	 * getCount, getItem and getItemPosition all index into it.
	 */
	private static final ArrayList<BaseAdapter> sListAdapters = new ArrayList<BaseAdapter>();
	/**
	 * Maps each page position to the fragment last instantiated there, so instantiateItem can
	 * detach an older one before making a new one.
	 */
	public static final SparseArray<Fragment> sFragments = new SparseArray<Fragment>();

	private TopicsListFragment.OnTopicClickListener mOnTopicClickListener;

	public ChatRoomsFiltersAdapter(FragmentManager fm, TopicsListFragment.OnTopicClickListener listener) {
		super(fm);
		mOnTopicClickListener = listener;

		// The static list is empty only before the first construction. Later instances skip this
		// block and share the adapters already built.
		if (sListAdapters.size() == 0) {
			sHotAdapter = new TopicsAdapter();
			sNewAdapter = new TopicsAdapter();
			sNearbyAdapter = new ChatNearbyTopicsAdapter();

			// Builds the my-topics list as a Favorites header, the favorites adapter, a History
			// header, then the history adapter.
			MergeAdapter myTopicsMergeAdapter = new MergeAdapter();
			myTopicsMergeAdapter.addView(ViewFactory.getInstance().getRoomsHeaderCell("Favorites"));
			sFavoritesAdapter = new FavoriteTopicsAdapter();
			myTopicsMergeAdapter.addAdapter(sFavoritesAdapter);
			myTopicsMergeAdapter.addView(ViewFactory.getInstance().getRoomsHeaderCell("History"));
			sHistoryAdapter = new TopicsAdapter();
			myTopicsMergeAdapter.addAdapter(sHistoryAdapter);
			sMyTopicsAdapter = myTopicsMergeAdapter;

			sListAdapters.add(sHotAdapter);
			sListAdapters.add(sNewAdapter);
			sListAdapters.add(sNearbyAdapter);
			sListAdapters.add(sMyTopicsAdapter);
		}
	}

	@Override
	public int getCount() {
		return sListAdapters.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Returns POSITION_NONE when the fragment's adapter is not one of the shared adapters, so
		// the pager drops that fragment.
		Adapter fragmentAdapter = ((TopicsListFragment) object).getAdapter();
		int position = sListAdapters.indexOf(fragmentAdapter);
		return position == -1 ? POSITION_NONE : position;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		Fragment fragment = sFragments.get(position);
		// A fragment still attached from an earlier pager is destroyed first, and any exception
		// from that is ignored. The base class then either restores a fragment or calls getItem.
		if (fragment != null && fragment.getFragmentManager() != null) {
			try {
				destroyItem(container, position, fragment);
			} catch (Exception e) {
			}
		}
		sFragments.put(position, (Fragment) super.instantiateItem(container, position));
		return sFragments.get(position);
	}

	@Override
	public TopicsListFragment getItem(int pos) {
		BaseAdapter adapter = sListAdapters.get(pos);
		TopicsListFragment f;

		// The my-topics page is matched by identity and the nearby page by type. Any other adapter
		// gets a plain TopicsListFragment.
		if (adapter == sMyTopicsAdapter) {
			f = new MyTopicsListFragment();
		} else if (adapter instanceof ChatNearbyTopicsAdapter) {
			f = new TopicsNearbyListFragment();
		} else {
			f = new TopicsListFragment();
		}

		// The my-topics page receives the merge adapter and both inner adapters instead of
		// setAdapter. A MergeAdapter is not a TopicsAdapter, so the cast below would fail for it.
		if (f instanceof MyTopicsListFragment) {
			((MyTopicsListFragment) f).setMergeAdapter(sMyTopicsAdapter);
			((MyTopicsListFragment) f).setFavoritesAdapter(sFavoritesAdapter);
			((MyTopicsListFragment) f).setHistoryAdapter(sHistoryAdapter);
		} else {
			f.setAdapter((TopicsAdapter) adapter);
		}
		f.setOnTopicClickListener(mOnTopicClickListener);
		// The fragment is retained across configuration changes, which keeps its adapter reference
		// along with it.
		f.setRetainInstance(true);
		return f;
	}

	public void refreshAdapters() {
		// Update "Hot" list
		sHotAdapter.updateList(new TopicsFindHotRequest());

		// Update "New" list
		sNewAdapter.updateList(new TopicsFindNewRequest());

		// Nearby topics load, and the session's location is sent, only once a location is known;
		// otherwise the nearby adapter is told location is unavailable.
		LocationUtil.requestLocation(new LocationUtil.RequestLocationResponse() {

			@Override
			public void onLocationReady(Location location) {
				// Sends the session's location to the server before loading nearby topics for that
				// same location.
				new AccountSessionLocationUpdateRequest(location, null).execute();
				sNearbyAdapter.updateList(new TopicsFindNearbyRequest(location));
			}

			@Override
			public void onLocationUnavailable() {
				sNearbyAdapter.locationUnavailable();
			}
		});
	}
}
