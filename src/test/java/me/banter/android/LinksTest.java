/*
 * Checks how YouTube and tweet links in chat messages are shown. send() types into the room's box,
 * clicks send and waits until the newest message is no longer pending before returning its row.
 * player() reads the first TextView of the YouTube fragment's view, which reports the video state
 * as "Playing <id>" or "Cued <id>". A video link shows a thumbnail that opens the player inside
 * the room until Back is pressed. A tweet link asks for its card, and the plain text stays visible
 * when no card comes back.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.activities.YouTubeFullScreenActivity;
import me.banter.android.models.ChatRoomInfo;

public class LinksTest extends MediaTestCase {

    /**
     * The returned row can still be null if the laid-out list does not contain the message.
     */
    static View send(ChatRoomsActivity room, String text) {
        EditText box = room.findViewById(R.id.messaging_edit_text);
        box.setText(text);
        room.findViewById(R.id.btnSend).performClick();
        ListView list = room.findViewById(R.id.messages_list);
        waitFor(() -> sent(list) != null);
        return row(list, sent(list));
    }

    /** The text the YouTube stand-in shows for its video. */
    static String player(View view) {
        ViewGroup frame = (ViewGroup) view;
        // Child 0 of the player's frame is the text that names the video and its state.
        return ((TextView) frame.getChildAt(0)).getText().toString();
    }

    @Test
    public void videoLinkShowsItsThumbnailAndPlaysInTheScreensContainerUntilBack() {
        signUp("alice", "secret1");
        ChatRoomsActivity room = open(join("new users")).get();
        View row = send(room, "watch youtu.be/dQw4w9WgXcQ");
        // A video link shows its thumbnail in ivMessage with a play button over it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivMessage).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.play_button_overlay).getVisibility());
        row.findViewById(R.id.ivMessage).performClick();
        View container = room.findViewById(R.id.youtubeContainerLayout);
        waitFor(() -> room.getFragmentManager().findFragmentById(R.id.youTubeContainer) != null);
        Fragment player = room.getFragmentManager().findFragmentById(R.id.youTubeContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("Playing dQw4w9WgXcQ", player(player.getView()));
        // Back first closes the embedded player, so the container goes GONE and the room stays
        // open.
        room.onBackPressed();
        waitFor(() -> room.getFragmentManager().findFragmentById(R.id.youTubeContainer) == null);
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(room.isFinishing());

        // Opened directly with a short youtu.be link, the full-screen activity cues the video id
        // taken from that link.
        YouTubeFullScreenActivity full = Robolectric.buildActivity(YouTubeFullScreenActivity.class, new Intent()
                .putExtra(YouTubeFullScreenActivity.YOU_TUBE_LINK_EXTRA_KEY, "https://youtu.be/abc123")).setup().get();
        View fullPlayer = full.getFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("Cued abc123", player(fullPlayer));
        ((ViewGroup) fullPlayer).getChildAt(1).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void videoLinkFollowedByWordsPlaysTheLinksVideo() {
        signUp("alice", "secret1");
        ChatRoomsActivity room = open(join("new users")).get();
        // Words after the link must not become part of the video id.
        send(room, "youtu.be/dQw4w9WgXcQ is a classic").findViewById(R.id.ivMessage).performClick();
        waitFor(() -> room.getFragmentManager().findFragmentById(R.id.youTubeContainer) != null);
        assertEquals("Playing dQw4w9WgXcQ", player(room.getFragmentManager().findFragmentById(R.id.youTubeContainer).getView()));
    }

    @Test
    public void tweetLinkAsksForItsCardAndKeepsTheTextWithoutIt() throws Exception {
        signUp("alice", "secret1");
        ChatRoomInfo info = join("new users");
        ChatRoomsActivity room = open(info).get();
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        // bob joins the room's topic first so he can post in the room alice has open.
        bob.call("topic/room/members.create", OtherUser.map("topic_ids", Arrays.asList(info.getTopic().getId())));
        bob.call("topic/room/messages.create", OtherUser.map("room_id", info.getRoomId(), "content_type", "message",
                "content", "see https://twitter.com/someone/status/12345"));
        ListView list = room.findViewById(R.id.messages_list);
        waitFor(() -> sent(list) != null);
        View row = row(list, sent(list));
        WebView card = row.findViewById(R.id.twitter_web_view);
        waitFor(() -> shadowOf(card).getLastLoadDataWithBaseURL() != null);
        // The card is requested with the Twitter base URL, but the WebView gets null data, so it
        // stays hidden and the message text stays visible.
        assertEquals("https://twitter.com", shadowOf(card).getLastLoadDataWithBaseURL().baseUrl);
        assertNull(shadowOf(card).getLastLoadDataWithBaseURL().data);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvMessage).getVisibility());
        // Closes bob's socket so his connection does not outlive the test.
        bob.close();
    }
}
