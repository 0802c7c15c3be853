/*
 * Lets a room member invite users into a chat room, and share or copy a link to that room. The
 * room id comes from the arguments and all room data is read from BanterCache, so the room info
 * and its topic must already be cached before the menu and view are built. For a protected topic
 * the link is a per-topic protected invite fetched through the cache, and a room moderator can
 * replace it from the menu. For other topics the topic's product URL is used directly. All
 * selected users are sent in one invite request, and the activity closes once the invites are
 * sent.
 */
package me.banter.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.ProtectedInvite;
import me.banter.android.models.Topic;
import me.banter.android.net.ProtectedInviteCreateRequest;
import me.banter.android.net.ProtectedInviteFindRequest;
import me.banter.android.net.RoomInviteUsersToRoomRequest;

public class InviteUsersToRoomFragment extends SelectUsersFragment {


    private static final String TAG = InviteUsersToRoomFragment.class.getName();

    /**
     * Stores the room id under the "room" key that getRoomId reads.
     */
    public static InviteUsersToRoomFragment newInstance(int roomId) {
        InviteUsersToRoomFragment f = new InviteUsersToRoomFragment();
        Bundle args = new Bundle();
        args.putInt("room", roomId);
        f.setArguments(args);
        return f;
    }

    /**
     * Reset menu item, shown in onCreateOptionsMenu only for moderators of protected rooms.
     */
    private MenuItem mActionReset;

    /**
     * Returns 0 when the fragment has no arguments.
     */
    public int getRoomId() {
        return getArguments() != null ? getArguments().getInt("room") : 0;
    }

    private ChatRoomInfo getRoomInfo() {
        return BanterCache.getInstance().getChatRoomInfoFromId(getRoomId());
    }

    /**
     * Reads the invite already cached for the room's topic and makes no network call; returns null
     * when the room info, its topic or the cached invite is missing.
     */
    private String getProtectedInviteUrl() {
        String url = null;

        if (this.getRoomInfo() != null && this.getRoomInfo().getTopic() != null) {
            ProtectedInvite protectedInvite = BanterCache.getInstance().getProtectedInvite(this.getRoomInfo().getTopic().getId());
            if (protectedInvite != null) {
                url = protectedInvite.getUrl();
            }
        }

        return url;
    }

    /**
     * Asks the cache to look up the topic's protected invite. If the room info or topic is
     * missing, onError is called at once on the calling thread and no request is made.
     */
    private void requestRoomInvite(ProtectedInviteFindRequest.Response requestProtectedInviteResponse) {
        if (this.getRoomInfo() != null && this.getRoomInfo().getTopic() != null) {
            BanterCache.getInstance().requestProtectedInvite(this.getRoomInfo().getTopic().getId(), requestProtectedInviteResponse);
        }
        else {
            requestProtectedInviteResponse.onError("ERROR", "No room or protected topic");
        }
    }

    /**
     * Follows the same pattern as requestRoomInvite, but asks the cache to create a new protected
     * invite for the topic; the reset flow uses it.
     */
    private void requestRoomInviteReset(ProtectedInviteCreateRequest.Response protectedInviteCreateResponse) {
        if (this.getRoomInfo() != null && this.getRoomInfo().getTopic() != null) {
            BanterCache.getInstance().requestProtectedInviteCreate(this.getRoomInfo().getTopic().getId(), protectedInviteCreateResponse);
        }
        else {
            protectedInviteCreateResponse.onError("ERROR", "No room or protected topic");
        }
    }

    @Override
    public String getSearchBarHint() {
        return getString(R.string.chat_room_invite_search_hint);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_invite_add).setTitle(getString(R.string.chat_room_invite_action));

        mActionReset = menu.findItem(R.id.action_invite_reset);

        // The reset action stays hidden unless the topic is protected and the user moderates the
        // room; room info and its topic must be non-null here.
        if (getRoomInfo().getTopic().isProtected() && getRoomInfo().isRoomModerator()) {
            mActionReset.setVisible(true);
        }
    }

    @Override
    protected UserPopupFragment.UserPopupType getUserPopupType() {
        return UserPopupFragment.UserPopupType.UserPopupTypeRoomInvite;
    }

    @Override
    protected void onInviteSelectedUsers() {
        // A set, so a user who appears selected more than once is sent only once.
        Set<Integer> userIds = new HashSet<Integer>();
        for(UserSelect userSelect: mUserSelect) {
            if (userSelect.selected) {
                userIds.add(userSelect.user.getId());
            }
        }
        new RoomInviteUsersToRoomRequest(getRoomId(), userIds, new RoomInviteUsersToRoomRequest.Response() {
            @Override
            public void invitesSent() {
                // getActivity is null if the fragment was detached before the reply arrived, in
                // which case nothing is closed.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onFail() {
                // Clears mInvitingUsers only when the selection list is non-empty, so the user can
                // retry after the toast.
                if (mUserSelect.size() > 0) {
                    mInvitingUsers = false;
                }
                Toast.makeText(BanterApplication.getInstance(), "Invite failed", Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // shareUrlButton opens the share chooser; shareRoomUrl displays the link and copies it
        // when tapped.
        final ImageButton shareUrlButton = (ImageButton) v.findViewById(R.id.shareUrlButton);
        final Button shareRoomUrl = (Button) v.findViewById(R.id.shareRoomUrl);
        final ChatRoomInfo roomInfo = getRoomInfo();
        final Topic topic = roomInfo.getTopic();

        // Protected topics start with both buttons disabled and a loading label, because no URL
        // exists to show or share until the lookup replies.
        if (topic.isProtected()) {
            shareRoomUrl.setText(getString(R.string.loading) + "...");
            shareRoomUrl.setEnabled(false);
            shareUrlButton.setEnabled(false);

            this.requestRoomInvite(new ProtectedInviteFindRequest.Response() {
                @Override
                public void onSuccess(ProtectedInvite invite) {
                    shareRoomUrl.setText(invite.getUrl());
                    shareRoomUrl.setEnabled(true);
                    shareUrlButton.setEnabled(true);
                }

                @Override
                public void onError(String error, String info) {
                    Log.e(TAG, "Error: " + error + " Info: " + info);
                    // Show toast
                    Toast toast = Toast.makeText(v.getContext(), "Error getting protected invite link", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
        else {
            // Non-protected topics show the product URL at once, and the buttons' enabled state is
            // left as the layout set it.
            shareRoomUrl.setText(topic.getProductUrl());
        }

        v.findViewById(R.id.shareUrlButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareRoom();
            }
        });

        v.findViewById(R.id.shareRoomUrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied text comes from the topic or the cache rather than the button label,
                // so a protected room copies the cached invite URL, which is null when no invite
                // is cached.
                String roomInviteUrl = topic.getProductUrl();

                if (topic.isProtected()) {
                    roomInviteUrl = getProtectedInviteUrl();
                }

                ClipboardManager clipboard = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Banter Chat Invite", roomInviteUrl);
                clipboard.setPrimaryClip(clipData);

                Toast toast = Toast.makeText(v.getContext(), "Copied Banter Chat Invite Link", Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the reset item is handled here; every item, including reset, is still passed to the
        // superclass afterwards.
        switch (item.getItemId()) {
            case R.id.action_invite_reset:
                resetInviteLink();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void resetInviteLink() {
        final Context context = getActivity();
        final View v = getView();
        // A single Toast is reused for every status message in the reset flow, with its text
        // swapped before each show.
        final Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        final ImageButton shareUrlButton = (ImageButton) v.findViewById(R.id.shareUrlButton);
        final Button shareRoomUrl = (Button) v.findViewById(R.id.shareRoomUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.invite_share_link_reset_dialog_title));
        builder.setMessage(context.getString(R.string.invite_share_link_reset_dialog_message));
        // A null listener on the negative button makes it simply dismiss the dialog with no reset.
        builder.setNegativeButton(context.getString(R.string.invite_share_link_reset_dialog_negative), null);
        builder.setPositiveButton(context.getString(R.string.invite_share_link_reset_dialog_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                toast.setText("Resetting invite link...");
                toast.show();

                // Both buttons are disabled while the new link is created, so the old link can't
                // be shared or copied in the meantime; a failed reset gives the old link back.
                final CharSequence oldUrl = shareRoomUrl.getText();
                shareRoomUrl.setText("Resetting..");
                shareRoomUrl.setEnabled(false);
                shareUrlButton.setEnabled(false);

                requestRoomInviteReset(new ProtectedInviteCreateRequest.Response() {
                    @Override
                    public void onSuccess(ProtectedInvite invite) {
                        // Shows the new invite URL and turns both buttons back on.
                        shareRoomUrl.setText(invite.getUrl());
                        shareRoomUrl.setEnabled(true);
                        shareUrlButton.setEnabled(true);

                        toast.setText("Invite link reset");
                        toast.show();
                    }

                    @Override
                    public void onError(String error, String info) {
                        Log.e(TAG, "Error: " + error + " Info: " + info);
                        shareRoomUrl.setText(oldUrl);
                        shareRoomUrl.setEnabled(true);
                        shareUrlButton.setEnabled(true);
                        toast.setText("Error resetting protected invite link");
                        toast.show();
                    }
                });
            }
        });
        builder.show();
    }

    private void shareRoom() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET marks the share target to be cleared from this task
        // when the task is reset from the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        final ChatRoomInfo ri = getRoomInfo();
        final Resources res = getResources();

        // Protected topics need the invite fetched first, so the chooser opens only from the
        // success callback. On error nothing is shown and the failure is only logged.
        if (ri.getTopic().isProtected()) {
            this.requestRoomInvite(new ProtectedInviteFindRequest.Response() {
                @Override
                public void onSuccess(ProtectedInvite invite) {
                    // The subject takes the topic name, and the body takes the topic name and
                    // invite URL, using the invite-specific strings.
                    final String subject = res.getString(R.string.share_invite_subject,
                            ri.getTopic().getName());
                    final String body = res.getString(R.string.share_invite_body, ri.getTopic().getName(),
                            invite.getUrl());

                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(Intent.createChooser(intent, res.getString(R.string.share_title)));
                }

                @Override
                public void onError(String error, String info) {
                    Log.e(TAG, "Error: " + error + " Info: " + info);
                }
            });
        } else {
            // Non-protected topics build the subject and body from the topic name and product URL,
            // and open the chooser right away.
            final String subject = res.getString(R.string.share_subject,
                    ri.getTopic().getName());
            final String body = res.getString(R.string.share_body, ri.getTopic().getName(),
                    ri.getTopic().getProductUrl());

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);

            startActivity(Intent.createChooser(intent, res.getString(R.string.share_title)));

        }
    }
}
