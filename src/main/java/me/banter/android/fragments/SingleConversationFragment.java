/*
 * Shows one conversation's messages, reusing the shared single-room screen behaviour and filling
 * in the conversation-specific requests and cache lookups. The room id travels in the arguments
 * bundle and is read into mRoomId on attach. Every request and cache lookup is then keyed by that
 * id. Each resume builds a fresh SingleConversationAdapter and fills it from a history request
 * before handing it to setUpAdapter. Event-bus subscribers append incoming messages, refetch
 * history on unblock, and refresh the title and mention flag. Outgoing messages appear as pending
 * entries that are later replaced or removed, depending on how the send request ends.
 */
package me.banter.android.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.List;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.activities.InviteUsersToConversationActivity;
import me.banter.android.activities.RoomsActivity;
import me.banter.android.adapters.SingleConversationAdapter;
import me.banter.android.events.ConversationUsersChangedEvent;
import me.banter.android.events.MessageReceivedEvent;
import me.banter.android.events.NewMentionEvent;
import me.banter.android.events.SubmitImageEvent;
import me.banter.android.events.UserBlockedStatusChangedEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Conversation;
import me.banter.android.models.ConversationMessage;
import me.banter.android.models.Message;
import me.banter.android.models.RoomInfo;
import me.banter.android.models.User;
import me.banter.android.net.ConversationLeaveRequest;
import me.banter.android.net.ConversationMessageHistoryRequest;
import me.banter.android.net.ConversationSendMessageRequest;
import me.banter.android.net.ConversationUpdateLastReadRequest;
import me.banter.android.net.SaveConversationPreferencesRequest;

public class SingleConversationFragment extends SingleRoomFragment {

    /**
     * Stores the id under "extra_room_id", the key onAttach reads back and the invite intent
     * reuses. Create the fragment this way, because onAttach calls getArguments() and expects a
     * bundle to be there.
     */
    public static SingleConversationFragment newInstance(int roomId){
        SingleConversationFragment frag = new SingleConversationFragment();

        Bundle args = new Bundle();
        args.putInt("extra_room_id", roomId);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // -1 marks a missing id; getRoomId treats that value as unset and falls back to
        // loadRoomId.
        mRoomId = getArguments().getInt("extra_room_id", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu, so the member list,
        // invite, leave and notification items would not show.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume, so history is fetched from the server again each
        // time the fragment comes back to the foreground.
        setUpNewAdapter();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Viewing the conversation clears its mention flag in the shared cache; a conversation not
        // yet in the cache is skipped.
        if(isVisibleToUser) {
            Conversation conversation = BanterCache.getInstance().getConversationFromId(mRoomId);

            if(conversation != null) {
                conversation.setHasMentions(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user popup asked to mention the user
        if(resultCode == UserPopupFragment.RESULT_AT_REPLY) {
            String username = data.getStringExtra(UserPopupFragment.EXTRA_USERNAME);
            insertMentionIntoMessage(username);

            // The cast assumes RoomsActivity is the host; the null check covers a result arriving
            // after the fragment has been detached.
            RoomsActivity activity = (RoomsActivity) getActivity();
            if (activity != null) {
                activity.closeDrawer();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.single_conversation, menu);
        // Sets the notifications item from the current mNotificationType, passing false here and
        // true after a user-driven change in rotateNotificationType.
        updateNotificationType(menu.findItem(R.id.action_notifications), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_member_list:
                ((RoomsActivity) getActivity()).showMembersList(getRoomInfo().getMembers(), null, this);
                break;
            case R.id.action_invite:
                Intent intent = new Intent(getActivity(), InviteUsersToConversationActivity.class);
                intent.putExtra("extra_room_id", getRoomId());
                getActivity().startActivity(intent);
                break;
            case R.id.action_leave_room:
                // The host activity finishes only after the server confirms the leave; the null
                // check covers a fragment detached while the request was running.
                new ConversationLeaveRequest(getRoomId(), new ConversationLeaveRequest.Response() {
                    @Override
                    public void onSuccess() {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }).execute();

                break;
        }

        // Every case falls through to the super call, so the base class also sees each item,
        // including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUsernameClicked(User user) {
        // Request code 17 routes the popup's result back to this fragment's onActivityResult. The
        // third argument is -1 when no message is involved; onAvatarClicked passes the clicked
        // message's id instead.
        DialogFragment f = UserPopupFragment.newInstancePrivateRoomMessage(user, getRoomId(), -1);
        f.setTargetFragment(this, 17);
        f.show(getFragmentManager(), user.getUsername());
    }

    @Override
    public void onAvatarClicked(Message message) {
        DialogFragment f = UserPopupFragment.newInstancePrivateRoomMessage(message.getSender(), getRoomId(), message.getId());
        f.setTargetFragment(this, 17);
        f.show(getFragmentManager(), message.getSender().getUsername());
    }

    @Override
    protected void setUpNewAdapter(){
        // mAdapter is replaced before the history arrives. A history whose adapter has since been
        // replaced is dropped, so overlapping reloads from resume and unblock fill only the latest.
        final SingleConversationAdapter adapter = new SingleConversationAdapter(getActivity(), getRoomId());
        mAdapter = adapter;
        new ConversationMessageHistoryRequest(getRoomId(), new ConversationMessageHistoryRequest.Response() {
            @Override
            public void onConversationHistoryReady(List<ConversationMessage> messageHistory) {
                if (mAdapter == adapter) {
                    mAdapter.addMessages(messageHistory);
                    setUpAdapter();
                }
            }

            @Override
            public void onError() {
                showErrorView();
            }
        }).execute();
    }

    public int getRoomId(){
        // Lazy fallback: when onAttach found no id, loadRoomId runs on first use and the resulting
        // mRoomId is returned, which can still be -1.
        if(mRoomId == -1) {
            loadRoomId();
        }

        return mRoomId;
    }

    @Override
    public String getRoomName(){
        Conversation conversation = getRoomInfo();
        // With a known id and no cached name, the method returns "". Only when the id is
        // still -1 does it call loadRoomId and read the cache again.
        if(conversation == null || conversation.getRoomName() == null) {
            if(getRoomId() != -1) {
                return "";
            }

            loadRoomId();
            conversation = getRoomInfo();
        }

        return conversation.getRoomName();
    }

    @Override
    protected Message createMessage(String messageType, String content, Message.CONTENT_TYPE contentType) {
        // messageType is not used for conversation messages; onSubmitImage builds its placeholder
        // with the same true flag.
        return new ConversationMessage(contentType, content, true);
    }

    @Override
    protected void sendMessageWithPending(String messageType, String content, final Message pendingMessage) {
        // The pending message is already on screen. On success the adapter pairs it with the
        // server's message, and on error it is removed so it does not linger.
        new ConversationSendMessageRequest(getRoomId(), messageType, content, new ConversationSendMessageRequest.Response() {
            @Override
            public void onSuccess(ConversationMessage message) {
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

    @Override
    public Conversation getRoomInfo() {
        return BanterCache.getInstance().getConversationFromId(getRoomId());
    }

    @Override
    public void onUserReply(User user) {
        insertMentionIntoMessage(user.getUsername());
    }

    @Subscribe
    public void onMessageReceived(MessageReceivedEvent event) {
        final Message m = event.message;

        // Every message event reaches this method. Only ConversationMessage instances for this
        // conversation are used, and the last-read marker is moved to that message before it is
        // shown, since the user is viewing it.
        int conversationId = getRoomId();

        if(m instanceof ConversationMessage) {
            ConversationMessage pcm = (ConversationMessage) event.message;
            if(pcm.getRoomOrConversationId() == conversationId) {
                new ConversationUpdateLastReadRequest(conversationId, pcm.getId()).execute();
                mAdapter.addNotificationMessage(event.message);
                handleNewMessage();
            }
        }
    }

    @Subscribe
    public void onSubmitImage(SubmitImageEvent event) {
        if(event.roomId == getRoomId() && mAdapter != null) {
            // Only the fragment for the image's target room sends it, and only once an adapter
            // exists; the empty-content image message stands in for the upload.
            sendPhotoMessage(event.bytes, event.mimeType, new ConversationMessage(Message.CONTENT_TYPE.IMAGE, "", true));
        }
    }

    @Subscribe
    public void onUserChangedEvent(ConversationUsersChangedEvent event) {
        Activity activity = getActivity();
        if(activity != null && getRoomInfo() != null) {
            // Retitles the host activity from the cached conversation name whenever membership
            // changes; a conversation no longer cached leaves the title as it is.
            activity.setTitle(getRoomInfo().getRoomName());
        }
    }

    @Subscribe
    public void onNewMentionEvent(NewMentionEvent event) {
        // Compares against mRoomId directly rather than through getRoomId, so this check never
        // triggers loadRoomId. A conversation no longer cached has no flag to clear.
        if(event.roomId == mRoomId && BanterCache.getInstance().getConversationFromId(mRoomId) != null) {
            BanterCache.getInstance().getConversationFromId(mRoomId).setHasMentions(false);
        }
    }

    @Subscribe
    public void onUserBlockedStatusChanged(UserBlockedStatusChangedEvent event) {
        // Blocking filters the user's messages out of the current adapter. Unblocking refetches
        // the whole history into a new adapter so the hidden messages come back.
        if(event.wasBlocked) {
            mAdapter.removeMessagesFromUser(event.user);
        } else {
            setUpNewAdapter();
        }
    }

    @Override
    protected void rotateNotificationType(final MenuItem item) {
        // rotate supplies the next type, but mNotificationType and the cache are updated only
        // after the server accepts it. A failed save leaves the menu item and the cached setting
        // on the old value and shows a toast.
        final RoomInfo.NotificationType notification = mNotificationType.rotate();

        new SaveConversationPreferencesRequest(getRoomId(), notification.toString(), new SaveConversationPreferencesRequest.Response() {
            @Override
            public void onSuccess() {
                Conversation conversation = BanterCache.getInstance().getConversationFromId(mRoomId);
                if (conversation != null) {
                    conversation.setNotifications(notification);
                }
                mNotificationType = notification;
                updateNotificationType(item, true);
            }

            @Override
            public void onError() {
                Toast.makeText(BanterApplication.getInstance(), R.string.save_notifications_error, Toast.LENGTH_SHORT).show();
            }
        }).execute();
    }
}
