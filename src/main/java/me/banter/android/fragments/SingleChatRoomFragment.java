package me.banter.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.activities.BanterWebViewActivity;
import me.banter.android.activities.InviteUsersToRoomActivity;
import me.banter.android.activities.RoomsActivity;
import me.banter.android.adapters.SingleChatRoomAdapter;
import me.banter.android.events.MessageReceivedEvent;
import me.banter.android.events.NewMentionEvent;
import me.banter.android.events.RoomModeratorChangedEvent;
import me.banter.android.events.RoomsJoinedFailedEvent;
import me.banter.android.events.SubmitImageEvent;
import me.banter.android.events.UserBlockedStatusChangedEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.ChatRoomMessage;
import me.banter.android.models.Message;
import me.banter.android.models.ProtectedInvite;
import me.banter.android.models.RoomInfo;
import me.banter.android.models.Topic;
import me.banter.android.models.User;
import me.banter.android.net.ChatRoomsLeaveRequest;
import me.banter.android.net.ProtectedInviteFindRequest;
import me.banter.android.net.RoomMembersRequest;
import me.banter.android.net.RoomMessageHistoryRequest;
import me.banter.android.net.SendRoomMessageRequest;
import me.banter.android.net.TopicsJoinRequest;

public class SingleChatRoomFragment extends SingleRoomFragment {


    public SingleChatRoomFragment() {
    }

    public final static String EXTRA_TOPIC_ID = "extra_topic_id";
    private final String ROOM_ID = "room_id";
    protected Menu mOptionsMenu;
    private boolean mLoadingMessages;

    public static SingleChatRoomFragment newInstance(int topicId) {
        final SingleChatRoomFragment frag = new SingleChatRoomFragment();
        final Bundle args = new Bundle();
        args.putInt(EXTRA_TOPIC_ID, topicId);
        frag.setArguments(args);
        return frag;
    }

    private int getTopicId() {
        return getArguments().getInt(EXTRA_TOPIC_ID, -1);
    }

    /**
     * Gets the inflated (not currently showing) view for how to show an empty state.
     */
    @Override
    protected View getEmptyStateView(ViewGroup emptyStateParentView) {
        return getActivity().getLayoutInflater().inflate(R.layout.empty_room, emptyStateParentView, false);
    }

    /**
     * Returns the `ChatRoomInfo` object for this Fragment
     *
     * @return The ChatRoomInfo or null
     */
    @Override
    public ChatRoomInfo getRoomInfo() {
        return BanterCache.getInstance().getChatRoomFromTopicId(getTopicId());
    }

    /**
     * Returns the room ID associated with this fragment.
     */
    public int getRoomId() {
        return getArguments().getInt(ROOM_ID, -1);
    }

    /**
     * Initializes this view and the click handlers of the empty state buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate base view
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // Set up our click handlers for the buttons that are part of the empty state view
        v.findViewById(R.id.btnInviteFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteToRoom();
            }
        });
        v.findViewById(R.id.btnShareRoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareRoom();
            }
        });

        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Topic topic = BanterCache.getInstance().getCurrentTopic();
        // Loads only for the topic currently selected in the cache and only once per fragment
        // instance, because mLoadingMessages is never reset to false here.
        if (!mLoadingMessages && topic != null && topic.getId() == getTopicId()) {
            mLoadingMessages = true;
            handleLoadingMessages();
        }
    }

    public void handleLoadingMessages() {
        // Set here as well as in onResume so a direct caller also blocks onResume from starting a
        // second load.
        mLoadingMessages = true;
        final ChatRoomInfo roomInfo = getRoomInfo();
        if (roomInfo != null) {
            // This is already joined. We can just move on
            getArguments().putInt(ROOM_ID, roomInfo.getRoomId());
            handleSendMessageAccess(roomInfo);
            setUpNewAdapter();
        } else {
            // Try to join the room. If you can you'll get the room info here. If not you will need to request it
            final ArrayList<Integer> topicInList = new ArrayList<Integer>();
            topicInList.add(getTopicId());
            new TopicsJoinRequest(topicInList, new TopicsJoinRequest.Response() {
                @Override
                public void onResult(List<ChatRoomInfo> roomsJoined) {
                    // The join response can arrive after the fragment is detached; touching
                    // arguments, resources or views then would act on a dead fragment.
                    if (isAdded()) {
                        // The joined list is not read; the cache is queried again, so this relies
                        // on the join request having stored the room info by topic ID.
                        final ChatRoomInfo chatRoomInfo = getRoomInfo();
                        if (chatRoomInfo != null) {
                            getArguments().putInt(ROOM_ID, chatRoomInfo.getRoomId());
                            handleSendMessageAccess(chatRoomInfo);
                            setUpNewAdapter();
                            // Also updates the menu here, because onCreateOptionsMenu may already
                            // have run while no room info existed.
                            setUpChatRoom(chatRoomInfo);
                        }
                    }
                }

                // A failed join leaves the room ID at -1 and no adapter set up.
                @Override
                public void onFail(String reason) {
                }
            }).execute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView) getView().findViewById(R.id.tvEmptyRoomTitle);
        title.setText(String.format(getString(R.string.single_chat_room_empty_title)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.single_chat_room, menu);
        mOptionsMenu = menu;
        final MenuItem spamItem = menu.findItem(R.id.action_spam);   // For debugging!!

        if (BanterApplication.getInstance().isDebugPreferenceSet())  {
            spamItem.setEnabled(true);
            spamItem.setVisible(true);
        } else {
            spamItem.setEnabled(false);
            spamItem.setVisible(false);
        }
        Bundle args = getArguments();
        int topicId = args.getInt(EXTRA_TOPIC_ID, -1);
        ChatRoomInfo chatRoomInfo = BanterCache.getInstance().getChatRoomFromTopicId(topicId);
        if (chatRoomInfo != null) {
            setUpChatRoom(chatRoomInfo);
        }
    }

    private void setUpChatRoom(ChatRoomInfo chatRoomInfo) {
        // Returns without effect if the menu has not been created yet; onCreateOptionsMenu calls
        // this again once it exists.
        if (chatRoomInfo != null && mOptionsMenu != null) {
            MenuItem favoriteItem = mOptionsMenu.findItem(R.id.action_favorite);
            Topic topic = chatRoomInfo.getTopic();
            if (topic.isFavorited()) {
                favoriteItem.setIcon(R.drawable.ic_favorite_star);
            } else {
                favoriteItem.setIcon(R.drawable.ic_not_favorite_star);
            }
            BanterCache.getInstance().favoriteUpdate(topic);

            mOptionsMenu.findItem(R.id.action_room_settings).setVisible(chatRoomInfo.isRoomModerator());
            mOptionsMenu.findItem(R.id.action_leave_room).setEnabled(true);

            // Users denied access get invite and member list hidden, not just disabled.
            if (chatRoomInfo.getMemberState() == RoomInfo.MemberState.access_denied) {
                mOptionsMenu.findItem(R.id.action_invite).setVisible(false);
                mOptionsMenu.findItem(R.id.action_member_list).setVisible(false);
            } else {
                mOptionsMenu.findItem(R.id.action_invite).setEnabled(true);
                mOptionsMenu.findItem(R.id.action_member_list).setEnabled(true);
            }
        }
    }

    /**
     * Handle action item presses
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Assumes the topic is cached; a missing topic throws here before any menu item is
        // handled.
        final Topic topic = BanterCache.getInstance().getCachedTopic(getTopicId());
        final ChatRoomInfo chatRoomInfo = BanterCache.getInstance().getChatRoomFromTopicId(topic.getId());

        // Favorite topic
        if (item.getItemId() == R.id.action_favorite) {
            topic.setIsFavorite(!topic.isFavorited());
            if (topic.isFavorited()) {
                item.setIcon(R.drawable.ic_favorite_star);
            } else {
                item.setIcon(R.drawable.ic_not_favorite_star);
            }
        }

        // Only the options below for when we're actually in a chat
        if (chatRoomInfo == null) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.action_member_list:
                // Retrieve the list of users in the room

                // ArrayList containers
                final List<User> members =  new ArrayList<User>();
                final List<User> moderators = new ArrayList<User>();

                // Moderators
                moderators.addAll(BanterCache.getInstance().getCachedTopic(getTopicId()).getModerators());

                // Fill the members from the request, then show the list
                new RoomMembersRequest(getRoomId(), new RoomMembersRequest.Response() {
                    @Override
                    public void onResult(List<User> membersResponse) {
                        members.addAll(membersResponse);
                        // The members request may finish after the fragment is detached; the host
                        // must be a RoomsActivity or the cast throws.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            ((RoomsActivity)activity).showMembersList(members, moderators, SingleChatRoomFragment.this);
                        }
                    }
                }).execute();
                break;

            case R.id.action_invite:
                inviteToRoom();
                break;

            case R.id.action_room_settings:
                loadRoomSettings();
                break;

            // For debugging. This should be disabled for user builds, enabled for debug
            case R.id.action_spam:
                // Queues 4000 requests, two per iteration; the item is visible only when the debug
                // preference is set.
                for (int i = 0; i < 2000; i++) {
                    sendMessage("message", "This is a message that I am using to spam you. Okay? ACME ROFL");
                    sendMessage("image", "http://media.example/static/img/dyn/port/sample_small.jpg");
                }
                break;

            case R.id.action_leave_room:
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Leave Room");
                builder.setMessage(String.format("Are you sure you want to leave %s?", getRoomName()));
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The leave request is sent with false for its second argument, while
                        // automatic trimming in onDestroy passes true.
                        new ChatRoomsLeaveRequest(getRoomId(), false).execute();
                        getActivity().finish();
                    }
                });
                builder.setNegativeButton("No", null);
                builder.show();
                break;

            default:
                break;
        }

        // Be sure to call the superclass so that it can handle the default menu options
        // (ie. Home / Back)
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle result from activities started for a result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code of a "mention user" request
        if (resultCode == UserPopupFragment.RESULT_AT_REPLY) {
            /* Retrieve the username from the returned intent */
            final String username = data.getStringExtra(UserPopupFragment.EXTRA_USERNAME);

            /* Insert the user into the EditText */
            insertMentionIntoMessage(username);

            /* Close the drawer */
            final RoomsActivity activity = (RoomsActivity) getActivity();
            if (activity != null) {
                activity.closeDrawer();
            }
        }
    }

    /**
     * String representation of this fragment
     */
    @Override
    public String toString() {
        return String.format("%s, %s", getClass().getName(), getRoomInfo());
    }

    /**
     * Called when a username is pressed, most likely to open the user details modal
     */
    @Override
    public void onUsernameClicked(final User user) {
        BanterCache.getInstance().requestChatRoomInfoFromId(getRoomId(), new BanterCache.RequestRoomInfoFromIdResponse() {
            @Override
            public void onReady(ChatRoomInfo chatRoomInfo) {
                final DialogFragment f;
                // Users without access get a request-access popup instead of the message popup.
                if (chatRoomInfo.getMemberState() != RoomInfo.MemberState.access_denied) {
                    f = UserPopupFragment.newInstancePublicRoomMessage(user, getRoomId(), -1);
                } else {
                    f = UserPopupFragment.newInstanceRequestAccess(user, getRoomId());
                }
                // Request code 17 identifies results sent back to this fragment from the user
                // popup.
                f.setTargetFragment(SingleChatRoomFragment.this, 17);
                f.show(getFragmentManager(), user.getUsername());
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Handle when an avatar is clicked, most likely to open the user details modal
     */
    @Override
    public void onAvatarClicked(Message message) {
        final DialogFragment f = UserPopupFragment.newInstancePublicRoomMessage(message.getSender(),
                getRoomId(), message.getId());
        f.setTargetFragment(this, 17);
        f.show(getFragmentManager(), message.getSender().getUsername());
    }

    @Override
    protected void setUpNewAdapter() {
        final Activity activity = getActivity();
        if (activity != null) {
            final SingleChatRoomAdapter adapter = new SingleChatRoomAdapter(activity, getRoomId());
            new RoomMessageHistoryRequest(getRoomId(), new RoomMessageHistoryRequest.Response() {
                @Override
                public void onSuccess(List<ChatRoomMessage> messages) {
                    // The adapter is replaced only after history loads, so live messages arriving
                    // earlier are dropped because mAdapter is still null or old.
                    mAdapter = adapter;
                    mAdapter.addMessages(messages);
                    setUpAdapter();
                }

                @Override
                public void onError(String error, String info) {
                    showErrorView();
                    Log.d("ACME", "Message history: " + error + " " + info);
                }
            }).execute();
        }
    }

    /**
     * Get the string name of this room.
     *
     * @return String room name
     */
    @Override
    public String getRoomName() {
        Topic topic = BanterCache.getInstance().getCachedTopic(getTopicId());
        return topic.getName();
    }

    /**
     * Create a message object to be added to the screen before message has been scheduled to send
     */
    @Override
    protected Message createMessage(String messageType, String content, Message.CONTENT_TYPE contentType) {
        return new ChatRoomMessage(
                contentType,
                content,
                true // pending
        );
    }

    /**
     * Sends a message and resolves its pending placeholder when the request returns.
     *
     * @param pendingMessage - Used in single chat room to remove item from adapter after the network request returns
     */
    @Override
    protected void sendMessageWithPending(String messageType, String content, final Message pendingMessage) {
        new SendRoomMessageRequest(getRoomId(), messageType, content, new SendRoomMessageRequest.Response() {
            @Override
            public void onSuccess(ChatRoomMessage message) {
                // The send can finish after the adapter was replaced or never set; the pending
                // placeholder is then left unresolved.
                if (mAdapter != null) {
                    mAdapter.addPendingResponseMessage(message, pendingMessage);
                }
            }

            @Override
            public void onError() {
                if (mAdapter != null) {
                    mAdapter.removePendingMessage(pendingMessage);
                }
            }
        }).execute();
    }

    /**
     * Inserts a user into the message edit text field
     */
    @Override
    public void onUserReply(final User user) {
        BanterCache.getInstance().requestChatRoomInfoFromId(getRoomId(), new BanterCache.RequestRoomInfoFromIdResponse() {
            @Override
            public void onReady(ChatRoomInfo chatRoomInfo) {
                // Mentions can only be inserted by users who have joined; other member states do
                // nothing.
                if (chatRoomInfo.getMemberState() == RoomInfo.MemberState.joined) {
                    insertMentionIntoMessage(user.getUsername());
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    @Override
    protected void rotateNotificationType(MenuItem item) {
    }

    private void inviteToRoom() {
        Intent intent = new Intent(getActivity(), InviteUsersToRoomActivity.class);
        intent.putExtra("room_id", getRoomId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_up, 0);
    }

    private void shareRoom() {
        BanterCache.getInstance().requestChatRoomInfoFromId(getRoomId(), new BanterCache.RequestRoomInfoFromIdResponse() {
            @Override
            public void onReady(final ChatRoomInfo chatRoomInfo) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                final Resources res = getResources();

                intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_subject, chatRoomInfo.getTopic().getName()));
                // A protected topic is shared by its invite URL, any other by its room URL.
                if (chatRoomInfo.getTopic().isProtected()) {
                    BanterCache.getInstance().requestProtectedInvite(getTopicId(), new ProtectedInviteFindRequest.Response() {
                        @Override
                        public void onSuccess(ProtectedInvite invite) {
                            intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_body, chatRoomInfo.getTopic().getName(), invite.getUrl()));
                            startActivity(Intent.createChooser(intent, res.getString(R.string.share_title)));
                        }

                        @Override
                        public void onError(String error, String info) {
                        }
                    });
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_body, chatRoomInfo.getTopic().getName(), chatRoomInfo.getTopic().getProductUrl()));
                    startActivity(Intent.createChooser(intent, res.getString(R.string.share_title)));
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    private void loadRoomSettings() {
        Intent intent = new Intent(getActivity(), BanterWebViewActivity.class);
        intent.putExtra(BanterWebViewActivity.ACTIVITY_TITLE, getString(R.string.title_room_admin, getRoomInfo().getRoomName()));
        intent.putExtra(BanterWebViewActivity.ACTION, BanterWebViewActivity.Action.LOAD_ROOM_SETTINGS);
        // Room settings receive the topic ID under the "room_id" key, unlike inviteToRoom, which
        // passes the room ID.
        intent.putExtra(BanterWebViewActivity.ROOM_ID, getTopicId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_up, 0);
    }

    /**
     * Helper to set the UI based on whether or not this user has the ability to send messages in this room
     */
    private void handleSendMessageAccess(ChatRoomInfo chatRoomInfo) {
        final Resources res = getResources();
        // Denied users get every input control disabled and a black hint explaining why.
        if (chatRoomInfo.getMemberState() == RoomInfo.MemberState.access_denied) {
            mEditText.setEnabled(false);
            mEditText.setHint(getString(R.string.room_enter_message_access_denied));
            mEditText.setHintTextColor(res.getColor(R.color.black));
            mEmoticonButton.setEnabled(false);
            mCameraButton.setEnabled(false);
            mSendButton.setEnabled(false);
        } else {
            mEditText.setEnabled(true);
            mEditText.setHint(getString(R.string.room_enter_message));
            mEditText.setHintTextColor(res.getColor(R.color.gray));
            mEmoticonButton.setEnabled(true);
            mCameraButton.setEnabled(true);
            mSendButton.setEnabled(true);
        }
    }


    /**
     * Fired when a mention event occurs. Clears the mention flag if the mention is in this room.
     */
    @Subscribe public void onNewMentionEvent(NewMentionEvent event) {
        // Mentions in this room are cleared at once because the user is already viewing it.
        if (event.roomId == getRoomId()) {
            BanterCache.getInstance().requestChatRoomInfoFromId(getRoomId(), new BanterCache.RequestRoomInfoFromIdResponse() {
                @Override
                public void onReady(ChatRoomInfo chatRoomInfo) {
                    chatRoomInfo.setHasMentions(false);
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    /**
     * Fired when an image is submitted for this room. Send it as a photo message.
     */
    @Subscribe public void onSubmitImage(SubmitImageEvent event) {
        // Images are ignored until message history has loaded and an adapter exists.
        if (mAdapter != null && event.roomId == getRoomId()) {
            sendPhotoMessage(event.bytes, event.mimeType, new ChatRoomMessage(Message.CONTENT_TYPE.IMAGE, "", true));
        }
    }

    /**
     * Fired when joining a room failed. Tell user room couldn't be joined.
     */
    @Subscribe public void onRoomsJoinedFailedEvent(RoomsJoinedFailedEvent event) {
        Toast.makeText(getActivity(), "Sorry, couldn't join that room", Toast.LENGTH_LONG).show();
    }

    /**
     * Fired when a user's blocked status changes. Either remove that user's messages or
     * set up a new adapter.
     */
    @Subscribe public void onUserBlockedStatusChanged(UserBlockedStatusChangedEvent event) {
        // A block removes that user's messages in place; an unblock, or a block before any adapter
        // exists, reloads all history so hidden messages return.
        if (event.wasBlocked && mAdapter != null) {
            mAdapter.removeMessagesFromUser(event.user);
        }
        else {
            setUpNewAdapter();
        }
    }

    /**
     * Fired when a new room message is received. Insert this message into the adapter.
     */
    @Subscribe public void onMessageReceived(MessageReceivedEvent event) {
        if (event.message instanceof ChatRoomMessage) {
            final ChatRoomMessage roomMessage = (ChatRoomMessage) event.message;
            // Only messages for this room are inserted, and only once history has loaded.
            if (roomMessage.getRoomOrConversationId() == getRoomId() && mAdapter != null) {
                mAdapter.addNotificationMessage(event.message);
                handleNewMessage();
            }
        }
    }

    /**
     * Fired when a user becomes a moderator in a room or is removed as one.
     */
    @Subscribe public void onRoomModeratorChanged(final RoomModeratorChangedEvent event) {
        if (event.roomId == getRoomId()) {
            BanterCache.getInstance().requestChatRoomInfoFromId(getRoomId(), new BanterCache.RequestRoomInfoFromIdResponse() {
                @Override
                public void onReady(ChatRoomInfo chatRoomInfo) {
                    switch(event.action) {
                        case ADDED:
                            // Only changes to the current user alter this room's moderator flag;
                            // other users' changes just refresh the list.
                            if (event.user.getId() == BanterCache.getInstance().getCurrentUserId()) {
                                chatRoomInfo.setRoomModerator(true);
                            }
                            break;
                        case REMOVED:
                            if (event.user.getId() == BanterCache.getInstance().getCurrentUserId()) {
                                chatRoomInfo.setRoomModerator(false);
                            }
                            break;
                        default:
                            break;
                    }
                    // The menu and adapter may not exist yet; they read the flag when they are made.
                    if (mOptionsMenu != null) {
                        mOptionsMenu.findItem(R.id.action_room_settings).setVisible(chatRoomInfo.isRoomModerator());
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    /**
     * Called when fragment is destroyed. Tidy up by leaving a room if there are more than 15 rooms joined
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Leave this room if it's not a favorite and we have more than 15 rooms
        ChatRoomInfo roomInfo = getRoomInfo();
        if (roomInfo != null) {
            BanterCache banterCache = BanterCache.getInstance();
            // Trimming only starts once more than 15 rooms are joined, so at 15 or fewer nothing
            // is left.
            if (banterCache.getJoinedRooms().size() > 15) {
                // A non-favorite room is left itself; for a favorite, the room at the end of the
                // history list is left instead.
                if (!roomInfo.getTopic().isFavorited()) {
                    new ChatRoomsLeaveRequest(getRoomId(), true).execute();
                } else {
                    final List<Topic> historyTopics = banterCache.getHistoryTopics();
                    Topic[] topicArray = historyTopics.toArray(new Topic[historyTopics.size()]);
                    // The last entry of the history list is treated as the room to drop; with an
                    // empty history this index is -1 and throws.
                    ChatRoomInfo leavingRoom = banterCache.getChatRoomFromTopicId(topicArray[historyTopics.size() - 1].getId());
                    // The oldest-visited topic may no longer have a joined room, so a null lookup
                    // means nothing is left.
                    if (leavingRoom != null) {
                        new ChatRoomsLeaveRequest(leavingRoom.getRoomId(), true).execute();
                    }
                }
            }
        }
    }
}
