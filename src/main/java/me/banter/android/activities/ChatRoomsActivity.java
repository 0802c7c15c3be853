/*
 * Shows one or more chat rooms in a pager and keeps the cache's current topic in line with the
 * visible page. An intent is first tried as an external link, either a room path or an invite path
 * on a recognised host. If no link is handled, it is read as an internal launch carrying cached
 * topic ids or a topic name. Adapter, pager and current-room state come from RoomsActivity. Bus
 * subscribers turn room user and moderator changes into queued system messages, and show or
 * dismiss dialogs.
 */
package me.banter.android.activities;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import me.banter.android.R;
import me.banter.android.adapters.TopicsPagerAdapter;
import me.banter.android.events.PresentImageOptionsEvent;
import me.banter.android.events.RateLimitErrorEvent;
import me.banter.android.events.RejoiningRoomsCompleteEvent;
import me.banter.android.events.RejoiningRoomsEvent;
import me.banter.android.events.RoomModeratorChangedEvent;
import me.banter.android.events.RoomUserChangedEvent;
import me.banter.android.fragments.SingleChatRoomFragment;
import me.banter.android.fragments.UserPopupFragment;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.SystemMessage;
import me.banter.android.models.Topic;
import me.banter.android.net.ProtectedMembershipCreateRequest;
import me.banter.android.net.TopicsFindRequest;
import me.banter.android.net.TopicsFindSearchRequest;
import me.banter.android.util.FlurryUtil;

public class ChatRoomsActivity extends RoomsActivity {

    private static final String TAG = ChatRoomsActivity.class.getName();
    public static final String EXTRA_TOPIC_IDS_LIST = "EXTRA_TOPIC_IDS_LISTY";
    public static final String EXTRA_TOPIC_ID = "extra_topic_id";
    public static final String EXTRA_TOPIC_NAME = "extra_topic_name";

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // External links take precedence; internal extras are read only when no link was handled.
        if (!externalIntent(getIntent())) {
            internalIntent(getIntent());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the cache reports no current topic; updateCurrentRoomInCache sets it again.
        BanterCache.getInstance().setCurrentTopic(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored first because setUpAdapter reads getIntent for the prefilled message and topic
        // id.
        setIntent(intent);
        if (!externalIntent(intent)) {
            internalIntent(intent);
        }
    }

    @Override
    protected int getParentActivityFragmentIndex() {
        return 0;
    }

    protected String parseTopicUri(Uri uri) {
        String topicName = uri.getLastPathSegment();
        // Hyphens become spaces, so a last segment "my-room" yields "my room". A URI without path
        // segments gives null.
        return topicName == null ? null : topicName.replaceAll("-", " ");
    }

    protected String parseInviteCode(Uri uri) {
        // Returns the final path segment unchanged, or null when the path has none.
        return uri.getLastPathSegment();
    }

    protected boolean externalIntent(Intent intent) {
        Uri data = intent.getData();
        boolean processed = false;
        if (data != null) {
            String host = data.getHost();
            Log.e(TAG, "EXTERNAL INTENT: " + data.toString());
            // The host match ignores case: any host containing the domain string, or exactly
            // "open".
            if (host != null && (host.toLowerCase().contains("banter.me")
                || host.toLowerCase().equals("open"))) {
                // Room paths are checked before invite paths. A room link counts as handled only
                // when its last segment yields a name.
                if (data.getPath().contains("/r/") || data.getPath().contains("/chat/")) {
                    String topic = parseTopicUri(data);
                    if (topic != null) {
                        searchAndJoinTopic(topic);
                        // Flags the launch as external and reports the intent handled, so onCreate
                        // and onNewIntent skip internalIntent.
                        mAppStartedExternally = true;
                        processed = true;
                    }
                } else if (data.getPath().contains("/invite/")) {
                    String inviteCode = parseInviteCode(data);
                    Log.e(TAG, "EXTERNAL INTENT INVITE CODE: " + inviteCode);
                    if (inviteCode != null) {
                        acceptAndJoinInvite(inviteCode);
                        mAppStartedExternally = true;
                        processed = true;
                    }
                }
            }
        }
        // True only when a topic search or an invite acceptance was started; any other URI falls
        // through to internalIntent.
        return processed;
    }

    protected void searchAndJoinTopic(final String topicName) {
        // Joins the first result whose name matches ignoring case, replacing the pager's adapter
        // with a one-room adapter.
        TopicsFindSearchRequest request = new TopicsFindSearchRequest(topicName, new TopicsFindRequest.Response() {
            @Override
            public void onTopicsReady(List<Topic> topics) {
                for(Topic topic : topics) {
                    if(topic.getName().equalsIgnoreCase(topicName)) {
                        ArrayList<Topic> topicInList = new ArrayList<Topic>();
                        topicInList.add(topic);
                        setUpAdapter(new TopicsPagerAdapter(getFragmentManager(), topicInList));
                        // The new adapter starts at position 0, so the cache, title and message
                        // loading are synced to that position.
                        updateCurrentRoomInCache(0);
                        return;
                    }
                }
                // Reached when no result matched the name exactly, including an empty result list.
                Toast.makeText(ChatRoomsActivity.this, "Room doesn't exist", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String errorCode) {
                // Only the unauthorized error is recorded with FlurryUtil.logEvent; other errors
                // give the user no feedback.
                if(errorCode.equals("unauthorized")) {
                    FlurryUtil.logEvent("Unauthorized Topic Search");
                }
            }
        });
        request.execute();
    }

    protected void acceptAndJoinInvite(final String inviteCode) {
        // One toast is created up front and its text is set per outcome, so every callback path
        // shows the same toast.
        final Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        ProtectedMembershipCreateRequest request = new ProtectedMembershipCreateRequest(inviteCode, new ProtectedMembershipCreateRequest.Response() {
            @Override
            public void onSuccess(Topic topic) {
                // A successful request with a null topic means the room was not found.
                if (topic == null) {
                    toast.setText("Chat room does not exist");
                    toast.show();
                } else {
                    toast.setText("Accepted invite for chat: " + topic.getName());
                    toast.show();
                    showTopic(topic);
                }
            }
            @Override
            public void onError(String message, String info) {
                Log.e(TAG, "Error accepting invite code: " + inviteCode + " " + message +
                      " info: " + info);
                toast.setText("Error accepting chat invite");
                toast.show();
                // Besides the toast, only the unauthorized error is recorded with
                // FlurryUtil.logEvent.
                if (message.equals("unauthorized")) {
                    FlurryUtil.logEvent("Unauthorized Private Invite");
                }
            }
        });

        request.execute();
    }

    private List<Topic> topicsForPagerAdapter(Intent intent) {
        // Resolves each id from the cache in intent order. The caller checks hasExtra first,
        // because a missing array would fail the loop.
        List<Topic> topics = new ArrayList<Topic>();
        int[] topicIds = intent.getIntArrayExtra(EXTRA_TOPIC_IDS_LIST);
        BanterCache cache = BanterCache.getInstance();
        for (int i = 0; i < topicIds.length; i++) {
            topics.add(cache.getCachedTopic(topicIds[i]));
        }
        return topics;
    }
    private void internalIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_TOPIC_IDS_LIST)) {
            // The adapter is built on the first internal launch and for a new list of topics;
            // later intents with the same list reuse the existing adapter and only scroll it.
            List<Topic> topics = topicsForPagerAdapter(intent);
            if (mAdapter == null || !topics.equals(((TopicsPagerAdapter) mAdapter).getTopics())) {
                setUpAdapter(new TopicsPagerAdapter(getFragmentManager(), topics));
            }

            int topicId = intent.getIntExtra(EXTRA_TOPIC_ID, -1);

            // Scrolls only when the requested topic is not already at position 0. For example, ids
            // [5, 9, 12] with topic 9 scroll to position 1, while topic 5 leaves the pager as
            // built. A missing topic id reads as -1.
            if (topicId != ((TopicsPagerAdapter) mAdapter).getTopicIdForPosition(0)) {
                scrollToTopic(topics, topicId);
            }
        } else {
            // No topic list given, so look the topic up by name and join it
            String topicName = intent.getStringExtra(EXTRA_TOPIC_NAME);
            searchAndJoinTopic(topicName);
        }
    }

    @Override
    protected void setUpAdapter(FragmentStatePagerAdapter adapter) {
        // After the superclass installs the adapter, a non-empty extra_message is handed to it
        // with the target topic id, which is -1 when absent. Null or empty text is ignored.
        super.setUpAdapter(adapter);
        Intent intent = getIntent();
        if (intent != null) {
            String prepopulatedText = intent.getStringExtra("extra_message");
            int topicId = intent.getIntExtra(EXTRA_TOPIC_ID, -1);
            if (prepopulatedText != null && !prepopulatedText.isEmpty()) {
                ((TopicsPagerAdapter) mAdapter).setPrePopulatedMessage(prepopulatedText, topicId);
            }
        }
    }

    @Override
    protected void updateCurrentRoomInCache(int i) {
        // The chain runs from position to topic id to cached topic. The cache's current topic, the
        // room flags, the title and message loading all follow the page now shown.
        mCurrentRoomId = ((TopicsPagerAdapter) mAdapter).getTopicIdForPosition(i);
        BanterCache cache = BanterCache.getInstance();
        Topic currentTopic = cache.getCachedTopic(mCurrentRoomId);
        cache.setCurrentTopic(currentTopic);

        ChatRoomInfo chatRoomInfo = cache.getChatRoomFromTopicId(currentTopic.getId());
        // Viewing the room clears its mention and new-message flags; rooms without cached info are
        // left alone.
        if (chatRoomInfo != null) {
            chatRoomInfo.setHasMentions(false);
            chatRoomInfo.setHasNewMessages(false);
        }

        getActionBar().setTitle(currentTopic.getName());

        SingleChatRoomFragment chatContainer = ((TopicsPagerAdapter) mAdapter).
                getFragmentAtPosition(i);
        // The pager may not have created the fragment for this position yet, in which case no
        // loading is triggered here.
        if (chatContainer != null) {
            chatContainer.handleLoadingMessages();
        }
    }

    protected void scrollToTopic(List<Topic> topics, int topicId) {
        // Linear search over the given list; the positions come from that list, so it must match
        // the adapter's order. With no matching id, the pager falls back to position 0.
        int position = 0;
        int i = 0;
        for (Topic t : topics) {
            if (t.getId() == topicId) {
                position = i;
                break;
            }
            i++;
        }
        // Scrolls first, then syncs the cache and title for the same position.
        mViewPager.setCurrentItem(position);
        updateCurrentRoomInCache(position);
    }

    @Subscribe
    public void onPresentImageOptions(final PresentImageOptionsEvent event) {
        // Ignored until an adapter exists; the room id comes from the cache's current chat room.
        if (mAdapter != null) {
            presentImageOptions(event.imageWidth, event.imageHeight,
                    BanterCache.getInstance().getCurrentChatRoom().getRoomId());
        }
    }

    @Subscribe
    public void onRejoiningRooms(RejoiningRoomsEvent event) {
        // Indeterminate and not cancelable, so the dialog stays up until onRejoinComplete
        // dismisses it.
        mProgressDialog = ProgressDialog.show(this, null, "Rejoining Rooms...", true, false);
    }

    @Subscribe
    public void onRejoinComplete(RejoiningRoomsCompleteEvent event) {
        // Guards against a completion event arriving when no dialog was shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Subscribe
    public void onRateLimitError(RateLimitErrorEvent event) {
        showRateLimitDialog();
    }

    @Subscribe
    public void onRoomUserChangedEvent(final RoomUserChangedEvent event) {
        BanterCache cache = BanterCache.getInstance();

        // Events that arrive before any adapter exists are dropped, as no room is shown.
        if (mAdapter == null) {
            return;
        }
        // Looks up the room for the visible page; events for any other room are dropped.
        int topicId = ((TopicsPagerAdapter) mAdapter)
                .getTopicIdForPosition(mViewPager.getCurrentItem());
        ChatRoomInfo info = cache.getChatRoomFromTopicId(topicId);
        if (info != null && event.roomId == info.getRoomId()) {
            String room = info.getRoomName();
            String user = event.user.getUsername();
            SystemMessage systemMessage;
            // JOINED queues a message that opens the user's profile popup when clicked, tagged by
            // username. BANNED queues plain text, and other actions queue nothing.
            switch (event.action) {
                case JOINED:
                    systemMessage = new SystemMessage();
                    systemMessage.text = getString(R.string.chat_room_user_joined, user, room);
                    systemMessage.onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogFragment fragment = UserPopupFragment.newInstanceProfile(event.user);
                            fragment.show(getFragmentManager(), event.user.getUsername());
                        }
                    };
                    queueSystemMessage(systemMessage);
                    break;
                case BANNED:
                    systemMessage = new SystemMessage();
                    systemMessage.text = getString(R.string.chat_room_user_banned, user, room);
                    queueSystemMessage(systemMessage);
                    break;
            }
        }
    }

    @Subscribe
    public void onRoomModeratorChanged(final RoomModeratorChangedEvent event) {
        BanterCache cache = BanterCache.getInstance();

        // Same filtering as for user changes: only events for the visible room queue a message.
        if (mAdapter == null) {
            return;
        }
        int topicId = ((TopicsPagerAdapter) mAdapter)
                .getTopicIdForPosition(mViewPager.getCurrentItem());
        ChatRoomInfo info = cache.getChatRoomFromTopicId(topicId);
        if (info != null && event.roomId == info.getRoomId()) {
            String room = info.getRoomName();
            String user = event.user.getUsername();
            SystemMessage systemMessage;
            // ADDED queues a clickable profile message and REMOVED a plain one; other actions are
            // ignored.
            switch (event.action) {
                case ADDED:
                    systemMessage = new SystemMessage();
                    systemMessage.text = getString(R.string.room_moderator_added, user, room);
                    systemMessage.onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogFragment fragment = UserPopupFragment.newInstanceProfile(event.user);
                            fragment.show(getFragmentManager(), event.user.getUsername());
                        }
                    };
                    queueSystemMessage(systemMessage);
                    break;
                case REMOVED:
                    systemMessage = new SystemMessage();
                    systemMessage.text = getString(R.string.room_moderator_removed, user, room);
                    queueSystemMessage(systemMessage);
                    break;
            }
        }
    }
}
