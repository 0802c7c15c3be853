/*
 * Builds the public-rooms screen: a ViewPager of four filter pages driven by four custom
 * action-bar tabs, with each side kept in step with the other. The tab at position 3 carries an
 * unread badge, which is refreshed on every resume from BanterCache. Topic taps arrive through
 * onTopicClick, which opens the topic and hands over a pending share message only once. The
 * options menu adds room search and room creation. A one-time instructions panel is controlled by
 * a default shared-preferences flag.
 */
package me.banter.android.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.banter.android.R;
import me.banter.android.activities.BanterActivity;
import me.banter.android.activities.TopicSearchActivity;
import me.banter.android.adapters.ChatRoomsFiltersAdapter;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Topic;
import me.banter.android.ui.ViewFactory;
import me.banter.android.util.Util;

/**
 * Shows a tabbed view for the public rooms filters.
 *
 * If an optional argument, EXTRA_PENDING_SHARE_MESSAGE, is provided, then sharing mode will be enabled once
 * a user joins a room from one of the tabs.
 */
public class ChatRoomsFiltersFragment extends BanterFragment implements TopicsListFragment.OnTopicClickListener {

    /**
     * Argument key under which newInstance stores the share message.
     */
    private static final String EXTRA_PENDING_SHARE_MESSAGE = "EXTRA_PENDING_SHARE_MESSAGE";
    public ViewPager mViewPager;
    private String mPendingShareMessage;

    /**
     * The message may be null. The key is stored either way, so a null message simply leaves
     * mPendingShareMessage null and rooms open without sharing.
     */
    public static ChatRoomsFiltersFragment newInstance(String pendingShareMessage) {
        ChatRoomsFiltersFragment frag = new ChatRoomsFiltersFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_PENDING_SHARE_MESSAGE, pendingShareMessage);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_chat_rooms_set, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // A limit of 4 keeps up to four pages on each side of the current one alive, so all four
        // filter pages stay loaded while the user swipes.
        mViewPager.setOffscreenPageLimit(4);
        ChatRoomsFiltersAdapter publicRoomsListAdapter = new ChatRoomsFiltersAdapter(getFragmentManager(), this);
        mViewPager.setAdapter(publicRoomsListAdapter);

        ActionBar actionBar = getActivity().getActionBar();
        // Tabs are built only when an action bar exists. updateJoinedUnread makes the same check
        // before it touches tab 3.
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            ActionBar.TabListener tabListener = new ActionBar.TabListener() {
                // Tab i moves the pager to page i, which relies on the tabs being added in page
                // order. Each tab's title view also tracks the selected state.
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    tab.getCustomView().findViewById(R.id.title).setSelected(true);
                    int tabPosition = tab.getPosition();
                    mViewPager.setCurrentItem(tabPosition);
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    tab.getCustomView().findViewById(R.id.title).setSelected(false);
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            };

            // Keep the selected tab in sync with the swiped page.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                // A swipe selects the matching tab. The tab listener then calls setCurrentItem for
                // the page that is already showing.
                @Override
                public void onPageSelected(int position) {
                    getActivity().getActionBar().setSelectedNavigationItem(position);
                }
            });

            // Existing tabs are cleared first, so a recreated view does not add a second set of
            // four.
            actionBar.removeAllTabs();

            // The tabs are added in the order Hot, New, Nearby, My, which gives them positions 0
            // to 3.
            ActionBar.Tab tab = actionBar.newTab();
            tab.setCustomView(R.layout.actionbar_top_tab);
            ((TextView) tab.getCustomView().findViewById(R.id.title)).setText(R.string.tab_hot);
            tab.setTabListener(tabListener);
            actionBar.addTab(tab);

            tab = actionBar.newTab();
            tab.setCustomView(R.layout.actionbar_top_tab);
            ((TextView) tab.getCustomView().findViewById(R.id.title)).setText(R.string.tab_new);
            tab.setTabListener(tabListener);
            actionBar.addTab(tab);

            tab = actionBar.newTab();
            tab.setCustomView(R.layout.actionbar_top_tab);
            ((TextView) tab.getCustomView().findViewById(R.id.title)).setText(R.string.tab_nearby);
            tab.setTabListener(tabListener);
            actionBar.addTab(tab);

            // Last tab has no divider on its right.
            tab = actionBar.newTab();
            // This fourth tab, at position 3, is the one updateJoinedUnread badges. Removing its
            // rightDivider view leaves no divider after the last tab.
            tab.setCustomView(R.layout.actionbar_top_tab);
            ViewGroup tabCustomView = (ViewGroup) tab.getCustomView();
            ((TextView) tabCustomView.findViewById(R.id.title)).setText(R.string.tab_my);
            tabCustomView.removeView(tabCustomView.findViewById(R.id.rightDivider));
            tab.setTabListener(tabListener);
            actionBar.addTab(tab);
        }

        // With no arguments, for example when the fragment is built by a plain constructor, there
        // is no pending message.
        if (getArguments() != null && getArguments().containsKey(EXTRA_PENDING_SHARE_MESSAGE)) {
            mPendingShareMessage = getArguments().getString(EXTRA_PENDING_SHARE_MESSAGE);
        }

        getActivity().getActionBar().setTitle(R.string.chat_rooms);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        // This runs after onCreateView has set mViewPager. The badge and every page's data are
        // therefore refreshed each time the screen returns.
        super.onResume();
        updateJoinedTab();
        ((ChatRoomsFiltersAdapter) mViewPager.getAdapter()).refreshAdapters();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The panel is looked up in the finished view, so the check waits until the view exists.
        showInstructionsIfFirstTime(view);
    }

    @Override
    public void onTopicClick(Topic topic, List<Topic> topics) {
        showTopicsWithMessage(topics, topic, mPendingShareMessage);
        mPendingShareMessage = null;
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.medium_delay);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Each item's order is menu.size() - 1, computed just before its add. With n items already
        // present, search gets order n-1 and create room gets order n.
        super.onCreateOptionsMenu(menu, inflater);

        // Search rooms item
        MenuItem searchItem = menu.add(Menu.NONE, R.id.action_search_rooms, menu.size() - 1, R.string.action_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchItem.setIcon(R.drawable.ic_action_search);

        // Create room item
        MenuItem createRoomItem = menu.add(Menu.NONE, R.id.action_create_room, menu.size() - 1, R.string.create_room);
        createRoomItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        createRoomItem.setIcon(R.drawable.ic_action_new);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The create case returns true. The search case has no break, so it falls into default: it
        // plays the slide transition after starting TopicSearchActivity and returns the superclass
        // result. Every other item id also gets the transition.
        boolean result = false;
        switch (item.getItemId()) {
            // Handle create room item selection
            case R.id.action_create_room:
                ViewFactory.getInstance().showCreateRoomDialog((BanterActivity) getActivity(), getActivity().getLayoutInflater());
                result = true;
                break;
            case R.id.action_search_rooms:
                startActivity(new Intent(getActivity(), TopicSearchActivity.class));
            default:
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.medium_delay);
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public String getFlurryEventName() {
        return "Public";
    }

    /**
     * BanterCache delivers the count through a callback, and the badge changes when that callback
     * runs.
     */
    private void updateJoinedTab() {
        BanterCache.getInstance().checkPublicUnread(new BanterCache.PublicUnreadResponse() {
            @Override
            public void onReady(int unreadCount) {
                updateJoinedUnread(unreadCount);
            }
        });
    }

    /**
     * The activity and action-bar guards cover a callback that arrives after detach. A count of 5
     * shows "5" on tab 3, while a count of 0 or below hides the badge.
     */
    public void updateJoinedUnread(int countOfUnread) {
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                final int joinedPosition = 3;

                TextView tvUnreadCount = (TextView) actionBar.getTabAt(joinedPosition).getCustomView()
                        .findViewById(R.id.tvUnreadCount);
                if (countOfUnread > 0) {
                    tvUnreadCount.setVisibility(View.VISIBLE);
                    tvUnreadCount.setText(String.valueOf(countOfUnread));
                } else {
                    tvUnreadCount.setVisibility(View.GONE);
                }

            }
        }

    }

    private void showInstructionsIfFirstTime(final View view) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag defaults to true, so the panel appears on every visit until the cancel button
        // stores false. commit writes that value synchronously.
        if (prefs.getBoolean("FIRST_VIEW_PUBLIC", true)) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.chat_room_first_time));
            Util.insertImageIntoStringAt(R.drawable.ic_action_search, 8, ssb);
            Util.insertImageIntoStringAt(R.drawable.ic_action_new, 45, ssb);
            ((TextView) view.findViewById(R.id.tvFirstTimeMessage)).setText(ssb, TextView.BufferType.SPANNABLE);

            view.findViewById(R.id.first_time_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.first_time_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putBoolean("FIRST_VIEW_PUBLIC", false).commit();
                    view.findViewById(R.id.first_time_layout).setVisibility(View.GONE);
                }
            });
        }
    }
}
