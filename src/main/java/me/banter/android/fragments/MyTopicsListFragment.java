/*
 * Shows the user's favorite and history topics in one list through a MergeAdapter that is handed
 * in from outside, together with the two TopicsAdapters it combines. The three setters must be
 * called before the view is created; without a favorites adapter the fragment removes itself.
 * updateAdapter reloads both adapters from BanterCache on resume and on favorite, join, rejoin and
 * leave events. Mention and message events only make the adapters redraw their current rows.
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
import android.widget.ViewFlipper;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

import me.banter.android.R;
import me.banter.android.adapters.TopicsAdapter;
import me.banter.android.events.MessageReceivedEvent;
import me.banter.android.events.NewMentionEvent;
import me.banter.android.events.RejoiningRoomsCompleteEvent;
import me.banter.android.events.RoomsJoinedEvent;
import me.banter.android.events.RoomsLeftEvent;
import me.banter.android.events.TopicFavoriteUpdateEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Topic;
import me.banter.android.util.FlurryUtil;

public class MyTopicsListFragment extends TopicsListFragment {
    private TopicsAdapter mHistoryAdapter;
    private TopicsAdapter mFavoritesAdapter;
    private MergeAdapter mMergeAdapter;
    /**
     * Does nothing until a history adapter is set. History topics keep cache order. Favorites go
     * through a TreeSet that puts nulls last and compares lowercased names, so "beta" and "Alpha"
     * come out as Alpha, beta, and two names differing only in case count as one entry, keeping
     * the first added.
     */
    private void updateAdapter() {
        if (mHistoryAdapter != null) {
            mHistoryAdapter.topicsRequestReady(new ArrayList<>(BanterCache.getInstance()
                    .getHistoryTopics()));
            TreeSet<Topic> favoritesByName = new TreeSet<Topic>(new Comparator<Topic>() {
                @Override
                public int compare(Topic lhs, Topic rhs) {
                    if (lhs == null) {
                        return (rhs == null) ? 0 : 1;
                    } else if (rhs == null) {
                        return -1;
                    }
                    return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                }
            });
            favoritesByName.addAll(BanterCache.getInstance().getFavoriteTopics());
            mFavoritesAdapter.topicsRequestReady(new ArrayList<>(favoritesByName));
        }
    }

    /**
     * This fragment is registered as both adapters' update listener in onCreateView, but it takes
     * no action here.
     */
    @Override
    public void onTopicsUpdated() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The removal is committed, not run at once; returning null leaves the fragment with no
        // view meanwhile.
        if (mFavoritesAdapter == null) {
            // The adapters were never set, so remove this fragment
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        } else {
            View v;
            try {
                v = inflater.inflate(R.layout.fragment_chat_rooms, container, false);
            } catch (InflateException e) {
                FlurryUtil.logInflateException("fragment_public_rooms", e);
                return null;
            }
            mListView = getSetupListView(v);
            mListView.setAdapter(mMergeAdapter);
            mViewFlipper = (ViewFlipper) v.findViewById(R.id.fragment_chat_rooms_flipper);
            // Only the content child is looked up; mCurrentIndex from the parent class is pointed
            // at it.
            mContentIndex = mViewFlipper.indexOfChild(v.findViewById(R.id.rooms_list));

            mFavoritesAdapter.setOnTopicsUpdatedListener(this);
            mHistoryAdapter.setOnTopicsUpdatedListener(this);
            mCurrentIndex = mContentIndex;
            mViewFlipper.setDisplayedChild(mCurrentIndex);

            setHasOptionsMenu(true);
            return v;
        }
    }

    @Override
    protected ListView getSetupListView(View layout) {
        ListView listView = (ListView) layout.findViewById(R.id.rooms_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is cast to Topic. A favorited topic is opened with the favorites list
                // alongside it, any other with the history list.
                Object obj = parent.getAdapter().getItem(position);
                Topic topic = (Topic) obj;
                if (topic.isFavorited()) {
                    mOnTopicClickListener.onTopicClick(topic, mFavoritesAdapter.getTopics());
                } else {
                    mOnTopicClickListener.onTopicClick(topic, mHistoryAdapter.getTopics());
                }
            }
        });

        // Non-selectable spacer views at the top and bottom of the list,
        // with the height taken from the listview_border_size dimension
        Activity activity = getActivity();
        View header = new View(activity);
        header.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.listview_border_size)));
        // Passing false for isSelectable makes the spacers inert to taps.
        listView.addHeaderView(header, null, false);

        View footer = new View(activity);
        footer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.listview_border_size)));
        listView.addFooterView(footer, null, false);

        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume so cache changes made while paused are shown.
        updateAdapter();
    }

    public void setHistoryAdapter(TopicsAdapter adapter) {
        mHistoryAdapter = adapter;
    }

    public void setFavoritesAdapter(TopicsAdapter adapter) {
        mFavoritesAdapter = adapter;
    }

    public void setMergeAdapter(MergeAdapter adapter) {
        mMergeAdapter = adapter;
    }

    @Override
    @Subscribe
    public void onTopicFavoriteUpdateEvent(TopicFavoriteUpdateEvent event) {
        updateAdapter();
    }

    /**
     * Joining, rejoining and leaving rooms each trigger a full reload of both lists from
     * BanterCache.
     */
    @Subscribe
    public void onRoomsJoinedEvent(RoomsJoinedEvent roomsJoinedEvent) {
        updateAdapter();
    }

    @Subscribe
    public void onRoomsRejoinedEvent(RejoiningRoomsCompleteEvent event) {
        updateAdapter();
    }

    @Subscribe
    public void onRoomsLeftEvent(RoomsLeftEvent roomsLeftEvent) {
        updateAdapter();
    }

    @Subscribe
    public void onNewMentionEvent(NewMentionEvent event) {
        // Only redraws the current rows; nothing is reloaded from BanterCache.
        mHistoryAdapter.notifyDataSetChanged();
        mFavoritesAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onMessageReceived(MessageReceivedEvent event) {
        mHistoryAdapter.notifyDataSetChanged();
        mFavoritesAdapter.notifyDataSetChanged();
    }
}
