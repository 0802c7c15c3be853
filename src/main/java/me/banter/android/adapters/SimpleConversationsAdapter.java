package me.banter.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.models.Conversation;
import me.banter.android.models.User;
import me.banter.android.net.AccountFindRequest;
import me.banter.android.ui.ViewUtil;

/**
 * Lists conversations with an avatar of the other member; the list is copied at construction, so
 * later changes to the source list are not seen.
 */
public class SimpleConversationsAdapter extends BaseAdapter {

	protected ArrayList<Conversation> conversations = new ArrayList<Conversation>();
	private LayoutInflater inflater = (LayoutInflater)BanterApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    private int mMyUserId = BanterApplication.getInstance().getUserId();

	public SimpleConversationsAdapter(List<Conversation> privateRoomsList) {
		conversations = new ArrayList<Conversation>(privateRoomsList);
	}
	@Override
	public int getCount() {
		return conversations.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        Conversation roomInfo = conversations.get(position);
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.conversation_list_cell, null);
        }

		TextView tvRoomName = (TextView) convertView.findViewById(R.id.tvRoomName);
        tvRoomName.setText(roomInfo.getRoomName());

        final ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
        // The tag holds the room name so a late account lookup can check the recycled cell still
        // shows the same room before setting the avatar.
        ivAvatar.setTag(roomInfo.getRoomName()); // used to sync identity on Response
        // Clears any avatar left from a recycled cell before the new one is set or fetched.
        ivAvatar.setImageDrawable(null);

        /**
         * Find one user. Not me. The other guy.
         */
        if (roomInfo.getMembers().size()!=1) {
            // Uses the first member whose id differs from the current user; if every member is the
            // current user, no avatar is set.
            for (User u:roomInfo.getMembers()) {
                if (u.getId()!=mMyUserId) {
                    ViewUtil.setupAvatarImageView(u, ivAvatar);
                    break;
                }
            }
        }
        else {
            // With exactly one member, the room name is looked up as an account name and the
            // avatar is set only when the tag still matches the found username.
            new AccountFindRequest(roomInfo.getRoomName(), new AccountFindRequest.Response() {
                @Override
                public void onUserFound(User user) {
                    if (ivAvatar.getTag().equals(user.getUsername())) {
                        ViewUtil.setupAvatarImageView(user, ivAvatar);
                    }
                }

                @Override
                public void onUserNotFound() {

                }

                @Override
                public void onError() {

                }
            }).execute();
        }

        // The summary is always hidden in this list.
        convertView.findViewById(R.id.tvSummary).setVisibility(View.GONE);

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are room ids, so list selection and click callbacks receive the room id.
		return conversations.get(position).getRoomId();
	}

	@Override
	public Object getItem(int position) {
		return conversations.get(position);
	}

}
