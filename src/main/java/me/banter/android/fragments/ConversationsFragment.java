/*
 * Lists the private conversations the current user has joined and refreshes that list from
 * BanterCache. A refresh happens on resume and on any conversation join, leave or member-change
 * bus event. Swiping a row away hides it at once, and the server leave request waits until the
 * undo window has closed. Tapping a row marks its last message as read when there is one, then
 * posts JumpToConversationEvent. An empty result swaps the list for an empty view with an inline
 * icon.
 */
package me.banter.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import de.timroes.android.listview.EnhancedListView;

import java.util.List;

import me.banter.android.R;
import me.banter.android.activities.InviteUsersToConversationActivity;
import me.banter.android.adapters.ConversationsAdapter;
import me.banter.android.events.ConversationJoinedEvent;
import me.banter.android.events.ConversationLeftEvent;
import me.banter.android.events.ConversationUsersChangedEvent;
import me.banter.android.events.JumpToConversationEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Conversation;
import me.banter.android.models.ConversationMessage;
import me.banter.android.net.BusProvider;
import me.banter.android.net.ConversationLeaveRequest;
import me.banter.android.net.ConversationUpdateLastReadRequest;
import me.banter.android.util.FlurryUtil;
import me.banter.android.util.Util;

/**
 * Private rooms lists all private conversations the current user belongs to.
 */
public class ConversationsFragment extends BanterFragment {

    /**
     * A new adapter replaces this one on every refresh; a dismiss and its undo act on the adapter
     * that was current at the swipe.
     */
    private ConversationsAdapter mAdapter;
    private EnhancedListView mListView;
    private View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // When inflation fails, the error is logged under "fragment_private_rooms" and no view is
        // returned.
        try {
            view = inflater.inflate(R.layout.fragment_conversations, container, false);
        } catch (InflateException e) {
            FlurryUtil.logInflateException("fragment_private_rooms", e);
            return null;
        }

        mListView = (EnhancedListView) view.findViewById(R.id.rooms_list);
        mEmptyView = view.findViewById(R.id.empty_view);
        TextView tvPrivateEmptyHeader = (TextView) mEmptyView.findViewById(R.id.tvEmptyHeader);
        tvPrivateEmptyHeader.setText(getString(R.string.conversations_empty_header));
        TextView tvEmptyDetail = (TextView) mEmptyView.findViewById(R.id.tvEmptyDetail);
        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.conversations_empty_detail));
        Util.insertImageIntoStringAt(R.drawable.ic_action_edit, 34, ssb);
        tvEmptyDetail.setText(ssb, TextView.BufferType.SPANNABLE);

        // A swipe removes the row from the adapter immediately, but the room is not left yet; the
        // returned Undoable handles that.
        mListView.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView enhancedListView, final int i) {
                final ConversationsAdapter adapter = mAdapter;
                final Conversation conversationToLeave = (Conversation) adapter.getItem(i);
                adapter.remove(i);
                return new EnhancedListView.Undoable() {
                    @Override
                    public void undo() {
                        // Undo puts the same conversation back at the index it was removed from.
                        adapter.insert(i, conversationToLeave);
                    }

                    @Override
                    public String getTitle() {
                        // An empty room name gives "Left room", and a name of Lobby gives "Left
                        // Lobby".
                        return conversationToLeave.getRoomName().equals("") ? "Left room" :
                                "Left " + conversationToLeave.getRoomName();
                    }

                    // This runs once the undo can no longer be taken. Only then is the leave
                    // request sent, with no callback.
                    @Override
                    public void discard() {
                        // Leave the room.
                        new ConversationLeaveRequest(conversationToLeave.getRoomId(), null).execute();
                    }
                };
            }
        });

        // Slide to dismiss the room.
        mListView.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        // A touch is not needed before a swipe can dismiss, and the undo prompt stays for 5000 ms.
        mListView.enableSwipeToDismiss();
        mListView.setRequireTouchBeforeDismiss(false);
        // Wait for 5 seconds.
        mListView.setUndoHideDelay(5000);

        // Add gap above first item and below last item.
        View header = new View(getActivity());
        View footer = new View(getActivity());
        // Two spacers, listview_border_size high, serve as the header and the footer; a view can
        // sit in the list only once, and neither can be tapped.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.listview_border_size)));
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.listview_border_size)));
        mListView.addHeaderView(header, null, false);
        mListView.addFooterView(footer, null, false);

        // Positions count the header row. The item is therefore read through the list view, which
        // accounts for headers, instead of from the adapter by index.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = (Conversation) mListView.getItemAtPosition(position);
                ConversationMessage message = conversation.getLastMessage();
                // A conversation with no last message skips the read-marker update. Either way,
                // the jump event is posted with an empty second argument.
                if (message != null) {
                    new ConversationUpdateLastReadRequest(conversation.getRoomId(), message.getId()).execute();
                }
                BusProvider.getBus().post(new JumpToConversationEvent(conversation.getRoomId(), ""));
            }
        });

        getActivity().getActionBar().setTitle(R.string.conversations);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded from BanterCache every time the screen resumes.
        updateAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The invite item's order is menu.size() - 1, taken before the add: with 2 items present,
        // it gets order 1.
        super.onCreateOptionsMenu(menu, inflater);
        // Create room item
        MenuItem createRoomItem = menu.add(Menu.NONE, R.id.action_invite, menu.size() - 1, R.string.create_room);
        createRoomItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        createRoomItem.setIcon(R.drawable.ic_action_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This always returns false, even after handling the invite item, so normal menu
        // processing continues.
        switch (item.getItemId()) {
            case R.id.action_invite:
                startActivity(new Intent(getActivity(), InviteUsersToConversationActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.medium_delay);
        }
        return false;
    }

    /**
     * These three handlers fire only while the fragment is resumed, because BanterFragment
     * registers it on the bus. All of them reload the list.
     */
    @Subscribe
    public void onConversationMemberUpdated(ConversationUsersChangedEvent event) {
        updateAdapter();
    }

    @Subscribe
    public void onConversationJoined(ConversationJoinedEvent event) {
        updateAdapter();
    }

    @Subscribe
    public void onCurrentUserLeftConversation(ConversationLeftEvent event) {
        updateAdapter();
    }

    private void updateAdapter() {
        // An empty list hides the list view and shows the empty view, and a non-empty list does
        // the reverse. On error nothing changes, so the current list stays on screen.
        BanterCache.getInstance().requestJoinedConversations(new BanterCache.RequestJoinedConversationsResponse() {
            @Override
            public void onResult(List<Conversation> conversationList) {
                if (conversationList.size() > 0) {
                    mListView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                mAdapter = new ConversationsAdapter();
                mAdapter.updateAdapter(conversationList);
                mListView.setAdapter(mAdapter);
            }

            @Override
            public void onError() {

            }
        });
    }

    @Override
    public String getFlurryEventName() {
        return "Private";
    }
}
