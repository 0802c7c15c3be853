/*
 * Shows one combined message list built from the cache's stream messages. It reuses the parent
 * list but removes the message-entry layout, and adds a footer and an empty-state text with two
 * inline icons. The adapter is rebuilt from the cache on resume and on bus events for stream
 * updates, loaded emoticons and unblocking; single incoming messages are appended only when their
 * room or conversation is cached. Taps on avatars, usernames and messages open a user popup, show
 * a chat room's topic, or post a jump-to-conversation event. A first-time panel is shown until
 * dismissed, tracked in default shared preferences.
 */
package me.banter.android.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.adapters.StreamMessageAdapter;
import me.banter.android.events.EmoticonsLoadedEvent;
import me.banter.android.events.JumpToConversationEvent;
import me.banter.android.events.MessageReceivedEvent;
import me.banter.android.events.RejoiningRoomsCompleteEvent;
import me.banter.android.events.RoomModeratorChangedEvent;
import me.banter.android.events.RoomsJoinedEvent;
import me.banter.android.events.StreamMessagesUpdatedEvent;
import me.banter.android.events.UserBlockedStatusChangedEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.ChatRoomMessage;
import me.banter.android.models.Conversation;
import me.banter.android.models.ConversationMessage;
import me.banter.android.models.Message;
import me.banter.android.models.RoomInfo;
import me.banter.android.models.User;
import me.banter.android.net.BusProvider;
import me.banter.android.util.Util;

public class StreamFragment extends MessagesFragment {

	public StreamFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setUpNewAdapter() {
		// Builds a fresh adapter over the cache's current stream message list, then hands it to
		// the parent's setUpAdapter.
		mAdapter = new StreamMessageAdapter(getActivity(), BanterCache
				.getInstance().getStreamMessages());
		setUpAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// A null view from the parent leaves nothing to decorate, so null is passed on.
		if (view == null) {
			return null;
		}

		// The footer can only be added here, after the parent has set mListView.
		View footerView = inflater.inflate(R.layout.message_list_footer, null);
		mListView.addFooterView(footerView);

		// Detaching the messaging layout from its parent removes the compose area from this
		// screen.
		View messagingLayout = view
				.findViewById(R.id.messaging_layout);
		((ViewGroup) messagingLayout.getParent()).removeView(messagingLayout);

		View emptyView = view.findViewById(R.id.empty_view);
		TextView tvEmptyHeader = (TextView) emptyView
				.findViewById(R.id.tvEmptyHeader);
		tvEmptyHeader.setText(getString(R.string.stream_empty_header));

		TextView tvEmptyDetail = (TextView) emptyView
				.findViewById(R.id.tvEmptyDetail);
		SpannableStringBuilder ssb = new SpannableStringBuilder(
				getString(R.string.stream_empty_detail));
		// 40 and 81 are offsets into the stream_empty_detail text; editing that string may need
		// these offsets changed.
		Util.insertImageIntoStringAt(R.drawable.ic_action_search, 40, ssb);
		Util.insertImageIntoStringAt(R.drawable.ic_action_new, 81, ssb);
		tvEmptyDetail.setText(ssb, TextView.BufferType.SPANNABLE);
		getActivity().getActionBar().setTitle(R.string.stream);
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		showInstructionsIfFirstTime(view);
	}

	/**
	 * The panel shows while "FIRST_VIEW_STREAM" is true, which is the default when the key is
	 * absent. The cancel button writes false with a synchronous commit and hides the panel, so
	 * later views skip it.
	 */
	private void showInstructionsIfFirstTime(final View view) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (prefs.getBoolean("FIRST_VIEW_STREAM", true)) {
			((TextView) view.findViewById(R.id.tvFirstTimeMessage))
					.setText(R.string.stream_first_time);
			view.findViewById(R.id.first_time_layout).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.first_time_cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							prefs.edit()
									.putBoolean(
											"FIRST_VIEW_STREAM",
											false).commit();
							view.findViewById(R.id.first_time_layout)
									.setVisibility(View.GONE);
						}
					});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up cache changes made while the screen was paused.
		setUpNewAdapter();
	}

	@Override
	public void onAvatarClicked(Message message) {
		int roomId = message.getRoomOrConversationId();
		User user = message.getSender();
		// With a sender, the popup gets the room or conversation id and the message id; without
		// one, the tap is treated as a message click.
		if (user != null) {
			UserPopupFragment fragment = UserPopupFragment.newInstanceStream(user,
					roomId, message.getId());
			fragment.show(getFragmentManager(), user.getUsername());
		} else {
			onMessageClicked(message);
		}
	}

	@Override
	public void onUserReply(User user) {
	}

	@Override
	public void onUsernameClicked(User user) {
		// Unlike the avatar path, this passes -1 as the room id and the user's own id in the last
		// argument.
		UserPopupFragment fragment = UserPopupFragment.newInstanceStream(user,
				-1, user.getId());
		fragment.show(getFragmentManager(), user.getUsername());
	}

	@Override
	public boolean onMessageClicked(Message message) {
		// The parent gets the first chance; when it handles the click, this returns false.
		if (super.onMessageClicked(message)) {
			return false;
		} else if (message instanceof ChatRoomMessage) {
			ChatRoomMessage chatRoomMessage = (ChatRoomMessage) message;
			Intent intent = new Intent(getActivity(), ChatRoomsActivity.class);
			// A room no longer in the cache has nothing to open.
			ChatRoomInfo chatRoomInfo = BanterCache.getInstance()
					.getChatRoomInfoFromId(
							chatRoomMessage.getRoomOrConversationId());
			if (chatRoomInfo != null) {
				showTopic(chatRoomInfo.getTopic());
			}
			// Returns true for a chat room message whether or not its room was found.
			return true;
		} else if (message instanceof ConversationMessage) {
			ConversationMessage pm = (ConversationMessage) message;
			// The conversation id goes out with an empty string as the second argument.
			BusProvider.getBus().post(
					new JumpToConversationEvent(pm.getRoomOrConversationId(),
							""));
			return true;
		}
		// Messages of any other kind are reported as not handled.
		return false;
	}

	@Subscribe
	public void onUserBlockedStatusChanged(UserBlockedStatusChangedEvent event) {
		// Blocking removes that user's messages in place; unblocking rebuilds from the cache so
		// the removed messages come back.
		if (event.wasBlocked) {
			mAdapter.removeMessagesFromUser(event.user);
		} else {
			setUpNewAdapter();
		}
	}

	/**
	 * Drops the current user's own messages in conversations with fewer than three members. For
	 * example, a two-member conversation where the sender id equals the app's user id is skipped,
	 * while the same message in a three-member conversation is kept. A conversation missing from
	 * the cache skips this check.
	 */
	private void handleMessage(Message message) {
		if (message instanceof ConversationMessage) {
			int conversationId = message.getRoomOrConversationId();
			Conversation conversation = BanterCache.getInstance()
					.getConversationFromId(conversationId);
			if (conversation != null && conversation.getMembers().size() < 3
					&& message.getSender().getId() == BanterApplication
							.getInstance().getUserId()) {
				return;
			}
		}

		// Only messages whose id resolves to a cached conversation or chat room, by the message's
		// kind, are added; anything else is ignored.
		RoomInfo roomInfo = message instanceof ConversationMessage ? BanterCache.getInstance()
				.getConversationFromId(message.getRoomOrConversationId()) : BanterCache.getInstance()
				.getChatRoomInfoFromId(message.getRoomOrConversationId());
		if (roomInfo != null) {
			mAdapter.addMessage(message);
			// Runs only after the message is in the adapter, so the parent's new-message handling
			// sees it.
			handleNewMessage();
		}
	}

	@Subscribe
	public void onMessageReceived(MessageReceivedEvent event) {
		handleMessage(event.message);
	}

	@Subscribe
	public void onStreamMessagesUpdated(StreamMessagesUpdatedEvent event) {
		setUpNewAdapter();
	}

	@Subscribe
	public void onEmoticonsReady(EmoticonsLoadedEvent event) {
		// A full rebuild lets existing rows render with the newly loaded emoticons.
		setUpNewAdapter();
	}

	@Subscribe
	public void onRoomModeratorChanged(RoomModeratorChangedEvent event) {
		// These three events only redraw the current rows, without rebuilding from the cache.
		mAdapter.notifyDataSetChanged();
	}

	@Subscribe
	public void onRoomsJoined(RoomsJoinedEvent event) {
		mAdapter.notifyDataSetChanged();
	}

	@Subscribe
	public void onRejoiningRoomsComplete(RejoiningRoomsCompleteEvent event) {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public String getFlurryEventName() {
		return "Stream";
	}
}
