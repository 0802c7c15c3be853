/*
 * Shows a list of topics from an adapter that must be given through setAdapter before the view is
 * created. The list sits inside a ViewFlipper that switches between loading, list, and optional
 * empty and error layouts. onCreateView picks the first child from the adapter's loading state;
 * after that, the adapter calls back through TopicsUpdatedListener to switch views. Topic taps go
 * to the OnTopicClickListener together with the adapter's whole topic list. Subclasses can add
 * more views through addExtraView.
 */
package me.banter.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.squareup.otto.Subscribe;

import java.util.List;

import me.banter.android.R;
import me.banter.android.adapters.TopicsAdapter;
import me.banter.android.events.TopicFavoriteUpdateEvent;
import me.banter.android.models.Topic;
import me.banter.android.util.FlurryUtil;

public class TopicsListFragment extends BanterFragment implements
		TopicsAdapter.TopicsUpdatedListener {
	ViewFlipper mViewFlipper;
	/**
	 * -1 means no child has been chosen yet; the empty and error indices also use -1 to mean the
	 * adapter supplied no such layout.
	 */
	protected int mCurrentIndex = -1;
	protected int mLoadingIndex;
	protected int mContentIndex;
	protected int mEmptyIndex = -1;
	protected int mErrorIndex = -1;
	ListView mListView;
	protected OnTopicClickListener mOnTopicClickListener;
	protected TopicsAdapter mAdapter;

	public TopicsListFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;

		// The adapter is not restored by the fragment itself; without one, the fragment removes
		// itself and returns no view.
		if (mAdapter == null) {
			getFragmentManager().beginTransaction().remove(this).commit();
			return v;
		}

		// If inflation fails, the failure is logged under the label "fragment_public_rooms" and a
		// null view is returned.
		try {
			v = inflater
					.inflate(R.layout.fragment_chat_rooms, container, false);
		} catch (InflateException e) {
			FlurryUtil.logInflateException("fragment_public_rooms", e);
			return v;
		}

		mListView = getSetupListView(v);
		mListView.setAdapter(mAdapter);

		mViewFlipper = ((ViewFlipper) v
				.findViewById(R.id.fragment_chat_rooms_flipper));
		mLoadingIndex = mViewFlipper.indexOfChild(v
				.findViewById(R.id.fragment_rooms_progress));
		mContentIndex = mViewFlipper.indexOfChild(v
				.findViewById(R.id.rooms_list));

		mAdapter.setOnTopicsUpdatedListener(this);
		// Error and empty layouts are added only when the adapter returns a layout id other than
		// -1.
		if (mAdapter.errorLayoutId() != -1) {
			mErrorIndex = addExtraView(v, mAdapter.errorLayoutId());
		}

		if (mAdapter.emptyLayoutId() != -1) {
			mEmptyIndex = addExtraView(v, mAdapter.emptyLayoutId());
		}
		// For example, Loaded with zero topics and an empty layout shows the empty view; with no
		// empty layout it shows the list instead.
		TopicsAdapter.LoadingState loadingState = mAdapter.getLoadingState();
		if (loadingState == TopicsAdapter.LoadingState.Loading) {
			mCurrentIndex = mLoadingIndex;
		} else if (loadingState == TopicsAdapter.LoadingState.Loaded) {
			if (mAdapter.getCount() == 0 && mEmptyIndex != -1) {
				mCurrentIndex = mEmptyIndex;
			} else {
				mCurrentIndex = mContentIndex;
			}
		} else if (loadingState == TopicsAdapter.LoadingState.Error) {
			// Without an error layout the content list shows, as for an empty result.
			mCurrentIndex = mErrorIndex != -1 ? mErrorIndex : mContentIndex;
		}
		mViewFlipper.setDisplayedChild(mCurrentIndex);

		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onTopicsUpdated() {
		// Uses the same rule as the Loaded case in onCreateView.
		if (mAdapter.getCount() == 0 && mEmptyIndex != -1) {
			mCurrentIndex = mEmptyIndex;
		} else {
			mCurrentIndex = mContentIndex;
		}
		mViewFlipper.setDisplayedChild(mCurrentIndex);
	}

	@Override
	public void onTopicsUpdateFailed() {
		mCurrentIndex = mErrorIndex != -1 ? mErrorIndex : mContentIndex;
		mViewFlipper.setDisplayedChild(mCurrentIndex);
	}

	/**
	 * Because header views are present, parent.getAdapter() is the header-wrapping adapter, so
	 * getItem(position) already skips the header row. mOnTopicClickListener must be set before the
	 * first tap.
	 */
	protected ListView getSetupListView(View layout) {
		ListView listView = (ListView) layout.findViewById(R.id.rooms_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getAdapter().getItem(position);
				mOnTopicClickListener.onTopicClick((Topic) obj,
						mAdapter.getTopics());
			}
		});

		Activity activity = getActivity();
		View header = new View(activity);
		header.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelOffset(
						R.dimen.listview_border_size)));
		// Header and footer are spacers with listview_border_size height, added as not selectable
		// so taps on them produce no item click.
		listView.addHeaderView(header, null, false);
		View footer = new View(activity);
		footer.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelOffset(
						R.dimen.listview_border_size)));
		listView.addFooterView(footer, null, false);

		return listView;
	}

	@Subscribe
	public void onTopicFavoriteUpdateEvent(TopicFavoriteUpdateEvent event) {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Inflates the layout, sizes it to fill its parent, centers it horizontally, appends it to the
	 * given view group and returns its child index. A null view adds nothing and returns -1.
	 */
	protected int addExtraView(View view, int viewResource) {
		int childIndex = -1;
		if (view != null) {
			View extraView = getActivity().getLayoutInflater().inflate(
					viewResource, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			extraView.setLayoutParams(layoutParams);
			((ViewGroup) view).addView(extraView);
			childIndex = ((ViewGroup) view).indexOfChild(extraView);
		}
		return childIndex;
	}

	public void setOnTopicClickListener(OnTopicClickListener onTopicClick) {
		mOnTopicClickListener = onTopicClick;
	}

	/**
	 * Must be called before onCreateView, which otherwise removes the fragment.
	 */
	public void setAdapter(TopicsAdapter adapter) {
		mAdapter = adapter;
	}

	public interface OnTopicClickListener {
		public void onTopicClick(Topic topic, List<Topic> topics);
	}

	public TopicsAdapter getAdapter() {
		return mAdapter;
	}
}
