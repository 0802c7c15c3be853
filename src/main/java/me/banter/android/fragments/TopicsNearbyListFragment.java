/*
 * Extends the topic list with a location-unavailable layout, appended after the parent builds its
 * views. That layout is shown when the nearby adapter reports that location is unavailable. Topic
 * favorite updates also redraw the rows.
 */
package me.banter.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import me.banter.android.R;
import me.banter.android.adapters.ChatNearbyTopicsAdapter;
import me.banter.android.events.TopicFavoriteUpdateEvent;

public class TopicsNearbyListFragment extends TopicsListFragment implements
		ChatNearbyTopicsAdapter.NearTopicsUpdatedListener {

	private int mLocationUnavailableIndex;

	public TopicsNearbyListFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// If the parent returned a null view, addExtraView returns -1 and nothing is added.
		mLocationUnavailableIndex = addExtraView(view,
				R.layout.location_unavailable);
		return view;
	}

	@Override
	public void onLocationUnavailable() {
		// Replaces whichever view was showing; a later topics update switches away from it again.
		mCurrentIndex = mLocationUnavailableIndex;
		mViewFlipper.setDisplayedChild(mCurrentIndex);
	}

	@Subscribe
	public void onTopicFavoriteUpdate(TopicFavoriteUpdateEvent event) {
		mAdapter.notifyDataSetChanged();
	}
}
