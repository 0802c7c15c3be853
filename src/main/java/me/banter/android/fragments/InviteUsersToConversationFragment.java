/*
 * Lets the user pick people to add to an existing conversation, with the room id and an optional
 * message to carry over both passed in the fragment arguments. When the user confirms, selected
 * users who are already members are dropped. If the conversation has more than two members, the
 * rest are invited into the same room. Otherwise a new conversation is created from the selected
 * users plus the other current members, and it is opened in ConversationsActivity along with the
 * pending message.
 */
package me.banter.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.activities.ConversationsActivity;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Conversation;
import me.banter.android.models.User;
import me.banter.android.net.ConversationCreateConversationRequest;
import me.banter.android.net.ConversationInviteUsersToConversationRequest;

public class InviteUsersToConversationFragment extends SelectUsersFragment {

    /**
     * Creates the fragment with no message to carry over, so mPendingShareMessage ends up null.
     */
    public static InviteUsersToConversationFragment newInstance(final int roomId) {
        return newInstance(roomId, null);
    }

    public static InviteUsersToConversationFragment newInstance(final int roomId, final String message) {
        InviteUsersToConversationFragment f = new InviteUsersToConversationFragment();
        Bundle args = new Bundle();
        args.putInt("extra_room_id", roomId);
        // The message key is left out when the message is null, so the later getString on it
        // returns null.
        if (message != null) {
            args.putString("extra_message", message);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Message handed to ConversationsActivity when a new conversation is created; it is read from
     * the arguments in onAttach.
     */
    private String mPendingShareMessage;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mPendingShareMessage = getArguments().getString("extra_message");
    }

    /**
     * Returns 0 when the fragment has no arguments.
     */
    public int getConversationId() {
        return getArguments() != null ? getArguments().getInt("extra_room_id") : 0;
    }

    @Override
    protected String getSearchBarHint() {
        return getString(R.string.chat_room_invite_search_hint);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_invite_add).setTitle(R.string.chat_room_invite_action);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.findViewById(R.id.shareRoomViews).setVisibility(View.GONE);
        return v;
    }

    @Override
    protected UserPopupFragment.UserPopupType getUserPopupType() {
        return UserPopupFragment.UserPopupType.UserPopupTypeChatAdd;
    }

    @Override
    protected void onInviteSelectedUsers() {
        // A conversation missing from the cache counts as having no members, which sends control
        // down the new-conversation branch.
        final Conversation conversation = BanterCache.getInstance().getConversationFromId(getConversationId());
        List<User> currentMembers;
        if (conversation != null) {
            currentMembers = conversation.getMembers();
        } else {
            currentMembers = new ArrayList<User>();
        }

        ArrayList<User> usersSelected = new ArrayList<User>();
        for (UserSelect userSelect : mUserSelect) {
            if (userSelect.selected) {
                usersSelected.add(userSelect.user);
            }
        }

        // Removes selected users who are already members, as judged by User equality; e.g. members
        // [me, A, B] with selection [B, C] leave [C].
        ArrayList<User> unJoinedMembers = new ArrayList<User>(usersSelected);
        for(User user: usersSelected) {
            if (currentMembers.contains(user)) {
                unJoinedMembers.remove(user);
            }
        }

        // With more than two members, only the new users are invited into the same room. Otherwise
        // a new conversation is requested; e.g. members [me, A] with selection [B] give ids [B,
        // A].
        if (currentMembers.size() > 2) {
            new ConversationInviteUsersToConversationRequest(unJoinedMembers, getConversationId(),
                    new ConversationInviteUsersToConversationRequest.Response() {
                        @Override
                        public void onConversationReady(final int convoRoomId, final List<User> users) {
                            final Activity activity = getActivity();
                            if (activity != null) {
                                activity.finish();
                                activity.overridePendingTransition(R.anim.none, R.anim.slide_out_down);
                                Toast.makeText(BanterApplication.getInstance(), "Users added", Toast.LENGTH_LONG)
                                        .show();
                            }
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(BanterApplication.getInstance(), "Invite failed", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }).execute();
        } else {
            ArrayList<Integer> userIds = new ArrayList<Integer>();
            for(User user: unJoinedMembers) {
                userIds.add(user.getId());
            }
            // The signed-in user's id is left out of the existing members carried over into the
            // new conversation.
            int currentUserId = BanterApplication.getInstance().getUserId();
            for(User user: currentMembers) {
                if (user.getId() != currentUserId) {
                    userIds.add(user.getId());
                }
            }
            new ConversationCreateConversationRequest(userIds, new ConversationCreateConversationRequest.Response() {
                @Override
                public void onConversationReady(final Conversation conversation) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                        final Intent intent = new Intent(activity, ConversationsActivity.class);
                        intent.putExtra("extra_room_id", conversation.getRoomId());
                        // Passes the optional pending message on to the newly opened conversation.
                        intent.putExtra("extra_message", mPendingShareMessage);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.none);
                    }
                }

                @Override
                public void onError() {
                    // Clears mInvitingUsers only when the selection list is non-empty, so the user
                    // can try again after the failure.
                    if (mUserSelect.size() > 0) {
                        mInvitingUsers = false;
                    }
                    Toast.makeText(BanterApplication.getInstance(), "Invite failed", Toast.LENGTH_LONG).show();
                }
            }).execute();
        }
    }
}
