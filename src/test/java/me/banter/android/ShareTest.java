/*
 * Starts ShareWithBanterActivity with a plain-text ACTION_SEND intent and checks where the text
 * goes. It can go into a picked room or conversation, on to the main screen or the invite screen
 * through the two buttons, or to the wizard when nobody is signed in. Two empty shadow classes are
 * registered through @Config to take the place of Robolectric's own shadows for TabHost and
 * TabSpec.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.activities.ConversationsActivity;
import me.banter.android.activities.InviteUsersToConversationActivity;
import me.banter.android.activities.MainActivity;
import me.banter.android.activities.ShareWithBanterActivity;
import me.banter.android.activities.WizardActivity;
import me.banter.android.models.Topic;
import me.banter.android.models.User;

/** Text shared from another app goes into a room or conversation picked on the share screen (J1). */
@Config(shadows = {ShareTest.RealTabHost.class, ShareTest.RealTabSpec.class})
public class ShareTest extends AppTestCase {
    /** Robolectric's own TabHost shadow keeps tabs without their views, which the share screen styles. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Empty, so TabSpec's own methods run together with the real TabHost code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    public void sharedTextOpensInThePickedRoomOrConversationOrIsCarriedOn() throws Exception {
        // alice owns one room and bob starts a conversation with her, so each share list has
        // exactly one row.
        User me = signUp("alice", "secret1");
        final Topic[] topic = {createTopic("Cats", false)};
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        bob.call("account/conversations.create", OtherUser.map("member_ids", Arrays.asList(me.getId())));

        Activity share = share();
        ListView rooms = share.findViewById(R.id.share_chat_rooms_list);
        ListView conversations = share.findViewById(R.id.share_conversations_list);
        waitFor(() -> rooms.getAdapter() != null && conversations.getAdapter() != null);
        assertEquals(1, rooms.getAdapter().getCount());
        assertEquals(1, conversations.getAdapter().getCount());
        // Tapping a row starts the room or conversation screen; assertOpensWithTheText launches
        // that intent and checks the message box.
        shadowOf(rooms).performItemClick(0);
        assertOpensWithTheText(ChatRoomsActivity.class, shadowOf(share).getNextStartedActivity());
        shadowOf(conversations).performItemClick(0);
        assertOpensWithTheText(ConversationsActivity.class, shadowOf(share).getNextStartedActivity());

        // The two buttons pass the text on under the "extra_message" extra instead of opening a
        // chat.
        share.findViewById(R.id.join_room_btn).performClick();
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("look at this", next.getStringExtra("extra_message"));
        share.findViewById(R.id.invite_chat_btn).performClick();
        next = shadowOf(share).getNextStartedActivity();
        assertEquals(InviteUsersToConversationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("look at this", next.getStringExtra("extra_message"));
        bob.close();
    }

    @Test
    public void signedOutSharingOpensTheWizard() {
        Activity share = share();
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        // The wizard is told to skip its splash, and the share screen finishes itself.
        assertEquals(false, next.getBooleanExtra("show_splash", true));
        assertEquals(true, share.isFinishing());
    }

    private static Activity share() {
        // setClass aims the share intent straight at the share activity.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
                .setClass(RuntimeEnvironment.getApplication(), ShareWithBanterActivity.class);
        return Robolectric.buildActivity(ShareWithBanterActivity.class, send).setup().get();
    }

    /** Opens the screen the intent names and waits for the shared text in its message box. */
    private static void assertOpensWithTheText(Class<? extends Activity> screen, Intent intent) {
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        // Polls, because the opened screen may fill its message box only after it has loaded.
        waitFor(() -> {
            EditText box = opened.findViewById(R.id.messaging_edit_text);
            return box != null && "look at this".equals(box.getText().toString());
        });
    }
}
