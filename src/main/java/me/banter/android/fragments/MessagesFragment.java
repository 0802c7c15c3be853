/*
 * Base fragment that shows a list of chat messages inside a view flipper with loading, error and
 * content states, and tracks whether the user is reading the newest message. The retry button
 * shows the loading state and calls the abstract setUpNewAdapter; setUpAdapter then needs mAdapter
 * set, attaches it, shows the content state and registers keyboard listeners on the root layout.
 * Scroll callbacks keep mViewLatestMessage up to date, and handleNewMessage reads it to either
 * scroll to the bottom or raise the new-messages button count. Clicking a message whose link ends
 * in a topic id opens that topic, joining it first when it is not cached.
 */
package me.banter.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.List;

import me.banter.android.R;
import me.banter.android.adapters.MessageAdapter;
import me.banter.android.events.ShowImagePopup;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.Message;
import me.banter.android.models.Topic;
import me.banter.android.net.BusProvider;
import me.banter.android.net.TopicsJoinRequest;
import me.banter.android.util.FlurryUtil;
import me.banter.android.views.KeyboardAwareRelativeLayout;

public abstract class MessagesFragment extends BanterFragment
    implements MessageAdapter.MessageClickListener {
    protected MessageAdapter mAdapter;
    protected ListView mListView;
    protected ViewFlipper mViewFlipper;
    /**
     * Child positions inside mViewFlipper, filled by setUpViewFlipper; indexOfChild gives -1 for a
     * view that is not a direct child.
     */
    protected int mContentIndex;
    protected int mLoadingIndex;
    protected int mErrorIndex;
    /**
     * Last state passed to onScrollStateChanged; onScroll only clears mViewLatestMessage while
     * this is a touch scroll.
     */
    protected int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Stays true while the last row is visible or no finger-driven scroll has moved off it;
     * handleNewMessage auto-scrolls only when it is set.
     */
    protected boolean mViewLatestMessage = true;
    private KeyboardAwareRelativeLayout.IKeyboardChanged mKeyboardListener;
    private KeyboardAwareRelativeLayout.IKeyboardChanged mKeyboardScrollToLatestListener;
    private View mEmptyView;
    private Button mNewMessagesButton;
    /**
     * Count shown on mNewMessagesButton; hideNewMessagesButton resets it to zero.
     */
    private int mNewMessageCount;
    /**
     * Static, so keyboard state is shared across every instance; written by mKeyboardListener and
     * read when an adapter is set up.
     */
    private static volatile Boolean sIsKeyboardUp = false;

    /**
     * Subclasses may override this to supply their own empty view; it is inflated with
     * attachToRoot false, so onCreateView adds it to the parent itself.
     */
    protected View getEmptyStateView(ViewGroup emptyStateParentView) {
        return getActivity().getLayoutInflater().inflate(R.layout.empty_state_view,
            emptyStateParentView, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        // If inflation fails the error is logged and null returned, so the fragment has no view
        // and the rest of the setup is skipped.
        try {
            rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        } catch (InflateException e) {
            FlurryUtil.logInflateException("fragment_messages", e);
            return null;
        }

        mListView = (ListView) rootView.findViewById(R.id.messages_list);
        // Add a padding header view to the top of the listview
        View headerView = inflater.inflate(R.layout.message_list_header, mListView, false);
        // This header is part of ListView positions and counts, which is why handleNewMessage adds
        // getHeaderViewsCount when comparing against adapter positions.
        mListView.addHeaderView(headerView);

        ViewGroup emptyStateParentView = (ViewGroup) rootView.findViewById(R.id
            .fragment_messages_content);
        mEmptyView = getEmptyStateView(emptyStateParentView);
        emptyStateParentView.addView(mEmptyView);
        mListView.setEmptyView(mEmptyView);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When a finger-driven scroll ends away from the last row, auto-scrolling stops;
                // e.g. count 20 and last visible position 15 gives 15 != 19, so mViewLatestMessage
                // becomes false.
                int prevScrollState = mScrollState;
                mScrollState = scrollState;
                if (prevScrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    if (view.getLastVisiblePosition() != (view.getAdapter().getCount() - 1)) {
                        mViewLatestMessage = false;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The adapter stays null until setUpAdapter runs. Reaching the last row clears the
                // badge and resumes auto-scroll; moving away only counts while dragging, so smooth
                // scrolls started by code do not stop auto-scroll.
                if (view.getAdapter() != null) {
                    if (view.getLastVisiblePosition() == (view.getAdapter().getCount() - 1)) {
                        hideNewMessagesButton();
                        mViewLatestMessage = true;
                    } else {
                        if (mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
                            mViewLatestMessage = false;
                        }
                    }
                }

            }
        });

        mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.fragment_single_room_flipper);
        // Must run before any show*View call, because those read the indexes set here.
        setUpViewFlipper(mViewFlipper, rootView);
        rootView.findViewById(R.id.fragment_messages_retry).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    showLoadingView();
                    setUpNewAdapter();
                }
            });
        mNewMessagesButton = (Button) rootView.findViewById(R.id.btn_new_messages);
        mNewMessagesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hiding the button also resets the counter; onScroll would hide it anyway once
                // the last row becomes visible.
                mListView.smoothScrollToPosition(mListView.getCount());
                hideNewMessagesButton();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Hides the empty view at once when there are no messages and the keyboard is already up, then
     * creates and registers one listener per fragment, since the null check stops a second one.
     * The cast needs the root view to be a KeyboardAwareRelativeLayout.
     */
    private void hideEmptyRoomViewIfKeyboardIsUp() {
        if (mAdapter.getCount() < 1 && sIsKeyboardUp) {
            mEmptyView.setVisibility(View.GONE);
        }

        if (mKeyboardListener == null) {
            mKeyboardListener = new KeyboardAwareRelativeLayout.IKeyboardChanged() {

                @Override
                public void onKeyboardShown(int newKeyboardHeight) {
                    sIsKeyboardUp = true;
                    mEmptyView.setVisibility(View.GONE);
                }

                @Override
                public void onKeyboardHidden() {
                    sIsKeyboardUp = false;
                    if (mAdapter.getCount() < 1) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        // Remove the listener on a later pass of the message loop
                        new Handler().post(new Runnable()
                            {

                                @Override
                                public void run() {
                                    if (getView() != null) {
                                        ((KeyboardAwareRelativeLayout) getView()).removeKeyboardStateChangedListener
                                            (mKeyboardListener);
                                    }
                                }
                            });
                    }

                }
            };
            // If there is no view yet, the listener is kept but never registered, and the null
            // check above stops any later attempt.
            if (getView() != null) {
                ((KeyboardAwareRelativeLayout) getView()).addKeyboardStateChangedListener(
                    mKeyboardListener);
            }
        }

    }

    /**
     * Registers, once, a listener that jumps to the last row when the keyboard appears; its own
     * mIsKeyboardShown flag ignores repeated shown callbacks until onKeyboardHidden resets it.
     */
    private void scrollToLatestMessageOnKeyboardUp() {
        if (mKeyboardScrollToLatestListener == null) {
            mKeyboardScrollToLatestListener = new KeyboardAwareRelativeLayout.IKeyboardChanged() {
                private boolean mIsKeyboardShown = false;

                @Override
                public void onKeyboardShown(int newKeyboardHeight) {
                    if (!mIsKeyboardShown) {
                        mIsKeyboardShown = true;
                        // Posted to the list so the jump runs on a later pass of the message loop;
                        // setSelection moves without animation.
                        mListView.post(new Runnable()
                            {

                                @Override
                                public void run() {
                                    mListView.setSelection(mListView.getCount() - 1);
                                }
                            });
                    }
                }

                @Override
                public void onKeyboardHidden() {
                    mIsKeyboardShown = false;
                }
            };
            if (getView() != null) {
                ((KeyboardAwareRelativeLayout) getView()).addKeyboardStateChangedListener(
                    mKeyboardScrollToLatestListener);
            }
        }
    }

    protected abstract void setUpNewAdapter();

    /**
     * Needs mAdapter to be non-null; routes image and message clicks back to this fragment.
     */
    protected void setUpAdapter() {
        mAdapter.setOnMessageClickListener(this);
        mListView.setAdapter(mAdapter);
        showContentView();
        // Setup listener to hide the empty view if the user clicks in the reply
        // field to open the keyboard
        hideEmptyRoomViewIfKeyboardIsUp();
        scrollToLatestMessageOnKeyboardUp();
    }

    protected void showContentView() {
        mViewFlipper.setDisplayedChild(mContentIndex);
    }

    protected void showLoadingView() {
        mViewFlipper.setDisplayedChild(mLoadingIndex);
    }

    protected void showErrorView() {
        mViewFlipper.setDisplayedChild(mErrorIndex);
    }

    protected void setUpViewFlipper(ViewFlipper viewFlipper, View v) {
        mLoadingIndex = viewFlipper.indexOfChild(v.findViewById(R.id.fragment_messages_progress));
        mErrorIndex = viewFlipper.indexOfChild(v.findViewById(R.id.fragment_messages_error));
        mContentIndex = viewFlipper.indexOfChild(v.findViewById(R.id.fragment_messages_content));
    }

    /**
     * Each call adds one, so three calls in a row show the plural string for 3.
     */
    private void showNewMessagesButton() {
        mNewMessageCount++;
        mNewMessagesButton.setText(getResources().getQuantityString(R.plurals.new_messages,
            mNewMessageCount, mNewMessageCount));
        mNewMessagesButton.setVisibility(View.VISIBLE);
    }

    private void hideNewMessagesButton() {
        mNewMessagesButton.setVisibility(View.GONE);
        mNewMessageCount = 0;
    }

    protected void scrollToLastMessage() {
        mListView.smoothScrollToPosition(mListView.getCount() - 1);
    }

    /**
     * The check runs on a later pass of the message loop. Example: adapter count 10 and one header
     * give newestMessage 9 and previousLatestMessage 8, so when not following, the button appears
     * only if the last visible position is below 9, meaning the previous newest message was off
     * screen.
     */
    protected void handleNewMessage() {
        mListView.post(new Runnable()
            {
                @Override
                public void run() {
                    // -1 because positions are zero-indexed
                    int newestMessage = mAdapter.getCount() - 1;
                    int previousLatestMessage = newestMessage - 1;
                    if (mViewLatestMessage) {
                        scrollToLastMessage();
                    } else if (mListView.getLastVisiblePosition() < previousLatestMessage + mListView.getHeaderViewsCount()) {
                        showNewMessagesButton();
                    }
                }
            });
    }

    @Override
    public void onImageClicked(Message message) {
        // Pending messages do not open the image popup.
        if (!message.getPending()) {
            BusProvider.getBus().post(new ShowImagePopup(message));
        }
    }

    @Override
    public boolean onMessageClicked(Message message) {
        if (message.getLinkUri() != null) {
            // The last path segment must be numeric; Integer.valueOf throws NumberFormatException
            // otherwise.
            String topicIdString = Uri.parse(message.getLinkUri()).getLastPathSegment();
            final int topicId = Integer.valueOf(topicIdString);
            Topic topic = BanterCache.getInstance().getCachedTopic(topicId);
            if (topic != null) {
                showTopic(topic);
            } else {
                // For an uncached topic it joins first and then reads the topic from the cache
                // again; onFail does nothing, so a failed join leaves the screen unchanged.
                new TopicsJoinRequest(topicId, new TopicsJoinRequest.Response()
                    {

                        @Override
                        public void onResult(List<ChatRoomInfo> roomsJoined) {
                            Topic topic = BanterCache.getInstance().getCachedTopic(topicId);
                            showTopic(topic);
                        }

                        @Override
                        public void onFail(String reason) {
                        }
                    }).execute();
            }
            // Returns true whenever a link was present, even before the join has finished.
            return true;
        }
        return false;
    }
}
