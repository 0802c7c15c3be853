/*
 * Lists the user's joined conversations, each with its latest message, and keeps that list current
 * from bus events. It also marks rows bold when unread and shows a mention badge. Messages
 * arriving as events or from a history request update each conversation's last message, which
 * lives on the Conversation object held in BanterCache. After each update the list is re-sorted
 * with the newest activity first, then views are refreshed. The constructor registers the adapter
 * on the bus, so the @Subscribe handlers only run after construction.
 */
package me.banter.android.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.banter.android.BanterApplication;
import me.banter.android.R;
import me.banter.android.events.ConversationJoinedEvent;
import me.banter.android.events.ConversationLastReadUpdated;
import me.banter.android.events.MessageReceivedEvent;
import me.banter.android.events.NewMentionEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Conversation;
import me.banter.android.models.ConversationMessage;
import me.banter.android.models.Message;
import me.banter.android.net.BusProvider;
import me.banter.android.net.ConversationMessageHistoryRequest;
import me.banter.android.util.Util;

public class ConversationsAdapter extends SimpleConversationsAdapter {
	private static ConversationsComparator sConversationsComparator = new ConversationsComparator();
	private final int DarkGrayColor = BanterApplication.getInstance().getResources().getColor(R.color.dark_gray);

	/**
	 * Orders conversations with a last message before those without, newest first. For example, if
	 * c1's last message has time 200 and c2's has time 100, comparing 100 to 200 gives -1, so c1
	 * sorts ahead. Two conversations with no messages compare equal.
	 */
	private static class ConversationsComparator implements Comparator<Conversation> {

		@Override
		public int compare(Conversation c1, Conversation c2) {
			// last messages
			Message c1Last = c1.getLastMessage();
			Message c2Last = c2.getLastMessage();

			// compare
			if (c1Last == null) {
				if (c2Last == null) {
					return 0;
				} else {
					return 1;
				}
			} else {
				if (c2Last == null) {
					return -1;
				} else {
					return Long.valueOf(c2.getLastMessage().getCreatedTime())
							.compareTo(Long.valueOf(c1.getLastMessage().getCreatedTime()));
				}
			}
		}
	}

	/**
	 * Updates the last message of the conversation if necessary
	 */
	protected void handleNewMessage(ConversationMessage newMessage) {
		// A message whose conversation is not in the cache is ignored. An existing last message is
		// replaced only by a strictly newer one, so a message with an equal timestamp leaves it in
		// place.
		Long timestamp = newMessage.getCreatedTime();
		Conversation conversation = BanterCache.getInstance().getConversationFromId(
				newMessage.getRoomOrConversationId());
		if (conversation != null) {
			ConversationMessage lastMessage = conversation.getLastMessage();
			if (lastMessage != null) {
				Long currentTimestamp = lastMessage.getCreatedTime();
				if (currentTimestamp < timestamp) {
					// Set the new message to be the last message.
					conversation.setLastMessage(newMessage);
				}
			} else {
				conversation.setLastMessage(newMessage);
			}
		}
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// Row views are recycled, so every style that is changed below must be reset first.
		v = super.getView(position, v, parent);

		Conversation conversation = (Conversation) getItem(position);
		ConversationMessage conversationMessage = conversation.getLastMessage();

		TextView tvRoomName = (TextView) v.findViewById(R.id.tvRoomName);
		TextView tvSummary = (TextView) v.findViewById(R.id.tvSummary);
		TextView tvMsgTime = (TextView) v.findViewById(R.id.tvMsgTime);
		TextView tvSenderName = (TextView) v.findViewById(R.id.tvSenderName);

		// Reset all colors, and styles back to default
		tvSummary.setTextColor(DarkGrayColor);
		tvRoomName.setTextColor(DarkGrayColor);
		tvRoomName.setTypeface(null, Typeface.NORMAL);
		tvSenderName.setVisibility(View.GONE);

		if (conversationMessage != null) {
			tvMsgTime.setVisibility(View.VISIBLE);
			Util.PopulateTime(tvMsgTime, conversationMessage);
			// Only group conversations show who sent the last message.
			if (conversation.isAGroupConversation()) {
				tvSenderName.setText(conversationMessage.getSender().getUsername());
				tvSenderName.setVisibility(View.VISIBLE);
			}

			tvSummary.setVisibility(View.VISIBLE);
			if (conversationMessage.getContentType() == Message.CONTENT_TYPE.IMAGE) {
				tvSummary.setText("<tap to display image>");
			} else {
				tvSummary.setText(conversation.getLastMessage().getContent());
			}
			Integer lastReadMessageId = conversation.getLastReadMessageId();
			// A row counts as unread when no last-read id is stored or it differs from the last
			// message's id. Unread rows get black text and a bold name.
			if (lastReadMessageId == null || lastReadMessageId != conversationMessage.getId()) {
				tvSummary.setTextColor(Color.BLACK);
				tvRoomName.setTextColor(Color.BLACK);
				tvRoomName.setTypeface(null, Typeface.BOLD);
			}
		} else { // If the last message is null
			tvSummary.setText("");
		}

		TextView tvHasMention = (TextView) v.findViewById(R.id.newMentionOrMessage);
		// The mention badge is set whether or not the conversation has a last message.
		if (conversation.hasMentions()) {
			tvHasMention.setVisibility(View.VISIBLE);
		} else {
			tvHasMention.setVisibility(View.GONE);
		}
		return v;
	}

	public ConversationsAdapter() {
		// Starts with an empty list. Content arrives through updateAdapter or through a
		// ConversationJoinedEvent that reloads the list from the cache.
		super(new ArrayList<Conversation>());
		BusProvider.getBus().register(this);
	}

	@Subscribe
	public void onConversationCreated(final ConversationJoinedEvent event) {
		// Only a conversation not already listed triggers a reload of joined conversations from
		// the cache and a fetch of its message history. Each fetched message is fed through
		// handleNewMessage, then the list is sorted once.
		if (!conversations.contains(event.conversation)) {
			updateConversationsFromCache();
			new ConversationMessageHistoryRequest(event.conversation.getRoomId(),
					new ConversationMessageHistoryRequest.Response() {

						@Override
						public void onError() {
						}

						@Override
						public void onConversationHistoryReady(List<ConversationMessage> messageHistory) {
							for (ConversationMessage message : messageHistory) {
								handleNewMessage(message);
							}
							sort();
						}
					}).execute();
		}
	}

	protected void sort() {
		// Sorting locks on whichever list object the field holds at that moment. remove and insert
		// lock on that same object.
		synchronized (conversations) {
			Collections.sort(conversations, sConversationsComparator);
		}
		notifyDataSetChanged();
	}

	@Subscribe
	public void onNewMentionEvent(NewMentionEvent event) {
		notifyDataSetChanged();
	}

	@Subscribe
	public void onMessageReceived(MessageReceivedEvent event) {
		// Room messages are ignored here, and only conversation messages change ordering.
		if (event.message instanceof ConversationMessage) {
			handleNewMessage((ConversationMessage) event.message);
			sort();
		}
	}

	@Subscribe
	public void onConversationLastReadUpdated(ConversationLastReadUpdated event) {
		notifyDataSetChanged();
	}

	private void updateConversationsFromCache() {
		BanterCache.getInstance().requestJoinedConversations(new BanterCache.RequestJoinedConversationsResponse() {

			@Override
			public void onError() {

			}

			@Override
			public void onResult(List<Conversation> conversations) {
				// A copy is stored, so sorting and edits here do not reorder the cache's own list.
				ConversationsAdapter.this.conversations = new ArrayList<Conversation>(conversations);
				sort();
			}
		});
	}

	public void updateAdapter(List<Conversation> conversations) {
		this.conversations = new ArrayList<Conversation>(conversations);
		sort();
	}

	/**
	 * The position must be a valid index of the current list, or List.remove throws.
	 */
	public void remove(int position) {
		synchronized (conversations) {
			conversations.remove(position);
		}
		notifyDataSetChanged();
	}

	public void insert(int position, Conversation conv) {
		synchronized (conversations) {
			conversations.add(position, conv);
		}
		notifyDataSetChanged();
	}
}
