/*
 * Checks the stream on the main screen, reached by starting MainActivity with selectedFragment 2,
 * where messages from joined rooms and conversations arrive live. Two tests have bob join a room
 * alice is in and post to it, then read rows the list's adapter builds; one builds a
 * StreamMessageAdapter directly; one sends conversation messages. The join, sent, row and messages
 * helpers are inherited, and ConversationsTest.conv starts a conversation with the user.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.activities.MainActivity;
import me.banter.android.adapters.MessageAdapter;
import me.banter.android.adapters.StreamMessageAdapter;
import me.banter.android.fragments.UserPopupFragment;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.ChatRoomMessage;
import me.banter.android.models.Message;
import me.banter.android.models.User;

public class StreamTest extends MediaTestCase {

    @Test
    public void streamShowsJoinedRoomsMessagesLiveAndOpensRoomOrSender() throws Exception {
        signUp("alice", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("selectedFragment", 2)).setup().get();
        ListView list = main.findViewById(R.id.messages_list);
        // The empty view is visible before any message and is hidden once one arrives.
        waitFor(() -> list.getEmptyView().getVisibility() == View.VISIBLE);

        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        // alice joins new users and bob joins it by topic id and posts, so the message reaches her
        // stream.
        ChatRoomInfo room = join("new users");
        bob.call("topic/room/members.create", OtherUser.map("topic_ids", Arrays.asList(room.getTopic().getId())));
        bob.call("topic/room/messages.create", OtherUser.map("room_id", room.getRoomId(), "content_type", "message", "content", "hello all"));
        waitFor(() -> sent(list) != null && sent(list).getContent().equals("hello all"));
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
        View row = row(list, sent(list));
        // In a stream row the sender-name field holds the room name and the username field holds
        // the poster.
        assertEquals("new users", ((TextView) row.findViewById(R.id.tvSenderName)).getText().toString());
        assertEquals("bobby", ((TextView) row.findViewById(R.id.tvStreamUsername)).getText().toString());

        // Tapping the row opens the message's room; tapping the avatar opens a UserPopupFragment
        // tagged with the poster's username.
        row.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatRoomsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(room.getTopic().getId(), next.getIntExtra(ChatRoomsActivity.EXTRA_TOPIC_ID, 0));
        row.findViewById(R.id.ivAvatar).performClick();
        waitFor(() -> main.getFragmentManager().findFragmentByTag("bobby") instanceof UserPopupFragment);
        bob.close();
    }

    @Test
    public void aRowRecycledFromAMentionStillOpensItsRoomWhenItsTextIsTapped() throws Exception {
        signUp("alice", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("selectedFragment", 2)).setup().get();
        ListView list = main.findViewById(R.id.messages_list);
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        ChatRoomInfo room = join("new users");
        bob.call("topic/room/members.create", OtherUser.map("topic_ids", Arrays.asList(room.getTopic().getId())));
        // The mention is sent first and the plain message second, so the last two rows are the
        // mention and then the plain message.
        for (String text : new String[] {"hi @alice", "hello all"}) {
            bob.call("topic/room/messages.create", OtherUser.map("room_id", room.getRoomId(), "content_type", "message", "content", text));
        }
        waitFor(() -> sent(list) != null && sent(list).getContent().equals("hello all"));
        MessageAdapter ad = messages(list);
        // The mention row's view is passed as convertView for the last position, so the adapter
        // must reset the recycled view; tapping its text must still open the room.
        View row = ad.getView(ad.getCount() - 1, ad.getView(ad.getCount() - 2, null, list), list);
        row.findViewById(R.id.tvMessage).performClick();
        assertEquals(ChatRoomsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        bob.close();
    }

    @Test
    public void aRoomMessageWithNoSenderForARoomNotInTheCacheGetsARow() {
        // A room message for a room id the cache doesn't hold and with no sender still renders a
        // row, with an empty username.
        StreamMessageAdapter ad = new StreamMessageAdapter(BanterApplication.getInstance(),
                new ArrayList<Message>(Arrays.asList(new ChatRoomMessage(Message.CONTENT_TYPE.UNKNOWN, 999))));
        View row = ad.getView(0, null, new FrameLayout(BanterApplication.getInstance()));
        assertEquals("", ((TextView) row.findViewById(R.id.tvStreamUsername)).getText().toString());
    }

    @Test
    public void conversationMessagesArriveLiveInTheStream() throws Exception {
        User me = signUp("alice", "secret1");
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        int conv = ConversationsTest.conv(bob, me.getId());
        // Waits until the conversation is in the cache before the stream screen starts.
        waitFor(() -> BanterCache.getInstance().getConversationFromId(conv) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("selectedFragment", 2)).setup().get();
        ListView list = main.findViewById(R.id.messages_list);
        waitFor(() -> list.getEmptyView().getVisibility() == View.VISIBLE);

        for (String text : new String[] {"psst", "again"}) {
            bob.call("account/conversations/messages.create", OtherUser.map("conversation_id", conv, "content_type", "message", "content", text));
            // Each message must show as the newest row before the next one is sent.
            waitFor(() -> sent(list) != null && sent(list).getContent().equals(text));
        }
        bob.close();
    }
}
