package me.banter.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.banter.android.R;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.ChatRoomMessage;
import me.banter.android.models.ConversationMessage;
import me.banter.android.models.Message;
import me.banter.android.models.User;
import me.banter.android.ui.ViewUtil;

/**
 * Unlike other adapters, this allows messages from
 * multiple rooms to appear in the same list
 * 
 * 
 */
public class StreamMessageAdapter extends MessageAdapter {

	int mColorPurple;
	int mColorWhite;
	int mColorGray;
	
	public StreamMessageAdapter(Context context, List<Message> mMessages) {
		super(context, mMessages);
		

		// prepare colors
		Resources res = context.getResources();
		mColorPurple = res.getColor(R.color.purple);
		mColorWhite = res.getColor(R.color.white);
		mColorGray = res.getColor(R.color.gray);
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		// Builds on the base cell, then resets every style it changes, because recycled cells may
		// keep styling from another message type.
		View cellView = super.getView(i, view, parent);
		final Message message = mMessages.get(i);

		TextView tvRoomName = (TextView) cellView.findViewById(R.id.tvSenderName);
		TextView tvSenderName = (TextView) cellView.findViewById(R.id.tvStreamUsername);
		TextView tvMessage = (TextView) cellView.findViewById(R.id.tvMessage);
		TextView tvMsgTime = (TextView) cellView.findViewById(R.id.tvMsgTime);
		View messageContent = cellView.findViewById(R.id.message_content);
        final ImageView ivAvatar = (ImageView) cellView.findViewById(R.id.ivAvatar);

		tvSenderName.setVisibility(View.VISIBLE);
		tvMsgTime.setVisibility(View.VISIBLE);

		// Reset each time, since the conversation branch below sets white text.
		tvMessage.setTextColor(Color.BLACK);
		tvMessage.setTextSize(14);

		((LinearLayout.LayoutParams) messageContent.getLayoutParams()).gravity = Gravity.TOP|Gravity.LEFT;

		// Sender colour depends on content type; other types keep whatever colour the recycled
		// view had.
		switch (message.getContentType()) {
			case MESSAGE:
				tvSenderName.setTextColor(mColorGray);
				break;
			case IMAGE:
				tvSenderName.setTextColor(mColorWhite);
				break;
			default:
				break;
		}

		User sender = message.getSender();
		tvSenderName.setText(sender != null ? sender.getUsername() : null);

		cellView.setBackgroundResource(R.drawable.cell_selector);

		if (message instanceof ChatRoomMessage) {
			// The cache lookup may return null; the room then shows no name or avatar.
			ChatRoomInfo chatRoomInfo = BanterCache.getInstance().getChatRoomInfoFromId(message.getRoomOrConversationId());
			if (chatRoomInfo != null && chatRoomInfo.getTopic().getModerators().contains(sender)) {
				tvSenderName.setText(decorateModeratorUserName(sender.getUsername()));
			}

			String roomName = chatRoomInfo != null ? chatRoomInfo.getTopic().getName() : null;

            /**
             * Show the avatar of the sender, otherwise use the room's avatar image.
             */
            if (message.getSender()!=null) {
                ViewUtil.setupAvatarImageView(message.getSender(), ivAvatar);
            }
            else if (chatRoomInfo != null) {
                ViewUtil.setupAvatarImageView(chatRoomInfo, ivAvatar);
            }

            tvRoomName.setText(roomName);
			tvRoomName.setVisibility(View.VISIBLE);

			// Each room gets its own colour from the cache, keyed by room id.
			tvRoomName.setTextColor(BanterCache.getInstance().colorForRoomId(message.getRoomOrConversationId()));

			tvSenderName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			tvRoomName.setVisibility(View.GONE);
		}

		// Runs after the chat room branch, so conversation styling overrides the background and
		// sender colour set earlier.
		if (message instanceof ConversationMessage) {
			cellView.setBackgroundResource(R.drawable.cell_selector_off_white_semi_transparent);
			tvSenderName.setTextColor(mColorPurple);
			tvSenderName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tvMessage.setTextColor(mColorWhite);
			tvMsgTime.setTextColor(mColorPurple);
		}

		return cellView;
	}
}
