/*
 * Runs the friends and blocks screens against a live server, with each other account driven
 * through its own OtherUser connection. Setup creates accounts and friend or block links on those
 * connections, signs the app in with logIn and opens FriendsActivity through MainActivity's menu.
 * Each test then acts on the list or on a user card, and checks three things: the rows through
 * rows(), the app cache through cache(), and the server through alice.call. Because requests
 * finish asynchronously, every check after an action waits with waitFor until the expected state
 * appears.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.timroes.android.listview.EnhancedListView;
import me.banter.android.activities.ConversationsActivity;
import me.banter.android.activities.FriendsActivity;
import me.banter.android.activities.MainActivity;
import me.banter.android.fragments.AddContactDialogFragment;
import me.banter.android.fragments.UserPopupFragment;
import me.banter.android.models.BanterCache;
import me.banter.android.models.User;
import me.banter.android.net.CreateSessionRequest;

public class FriendsTest extends AppTestCase {

    /** Signs in through the app as a user made on another connection. */
    static User logIn(String username) {
        // A one-element array lets the anonymous callback hand the user back to this method.
        // onError does nothing, so a failed login is not reported here and waitFor simply never
        // sees a user.
        final User[] user = new User[1];
        new CreateSessionRequest(username, "password", new CreateSessionRequest.Response() {
            public void onSuccess(User u) {
                user[0] = u;
            }

            public void onError(String error) {
            }
        }).execute();
        waitFor(() -> user[0] != null);
        return user[0];
    }

    /**
     * Set by openFriendsOfAlice; bob is also set on its own by
     * blockingTakesTheUsersMessagesFromAnOpenConversation.
     */
    private OtherUser alice, bob, carl;

    /** Alice, signed in on the app, has Bob (who wrote a bio) as a friend and has blocked Carl; her friends list is open. */
    private FriendsActivity openFriendsOfAlice() throws Exception {
        // The usernames given here are the ones rows() and cache() print, so the expected strings
        // in the tests use "bobby" and "carly".
        alice = new OtherUser(server.getWsUrl(), "alice");
        bob = new OtherUser(server.getWsUrl(), "bobby");
        carl = new OtherUser(server.getWsUrl(), "carly");
        bob.call("account.update", OtherUser.map("bio", "Hi, I am Bob"));
        alice.call("account/friends.create", OtherUser.map("account_id", bob.id));
        alice.call("account/blocks.create", OtherUser.map("account_id", carl.id));
        // Signs the app in as the account alice just created, with the "password" that OtherUser
        // gives every account.
        logIn("alice");
        FriendsActivity activity = openFriends();
        // Five items means the full list has loaded: "Friends (1)", bobby, "Blocked (1)", carly
        // and a trailing item that rows() prints as "-".
        waitFor(() -> list(activity).getAdapter().getCount() == 5);
        return activity;
    }

    private static EnhancedListView list(FriendsActivity activity) {
        return activity.findViewById(R.id.contacts_blocked_listView);
    }

    /** The friends and blocked users the cache keeps. */
    private static String cache() {
        StringBuilder b = new StringBuilder();
        // Friends are listed before the bar and blocked users after it, each followed by a comma.
        // For example, bob as a friend and carl blocked gives "bobby,|carly,", and an empty cache
        // gives "|". The result holds only what the callbacks appended before the method returns.
        BanterCache.getInstance().requestFriendedUsers(users -> users.forEach(u -> b.append(u.getUsername()).append(',')));
        b.append('|');
        BanterCache.getInstance().requestBlockedUsers(users -> users.forEach(u -> b.append(u.getUsername()).append(',')));
        return b.toString();
    }

    private FriendsActivity openFriends() {
        // Reaches FriendsActivity the way a user does: MainActivity's friends menu item starts an
        // intent, and that same intent builds the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("selectedFragment", 3)).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_friends);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
    }

    private static String rows(EnhancedListView list) {
        ListAdapter a = list.getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // A User item prints its username; a View with an R.id.tv child prints that text, as
            // the section headers do; anything else prints "-".
            b.append(o instanceof User ? ((User) o).getUsername()
                    : o instanceof View && ((View) o).findViewById(R.id.tv) != null
                    ? ((TextView) ((View) o).findViewById(R.id.tv)).getText() : "-").append(',');
        }
        return b.toString();
    }

    @Test
    public void friendsListSwipesWithUndoAndOpensCards() throws Exception {
        FriendsActivity activity = openFriendsOfAlice();
        EnhancedListView list = list(activity);
        // Index 0 is the friends header, so index 1 is bobby and index 3 is carly.
        assertEquals("Friends (1),bobby,Blocked (1),carly,-,", rows(list));

        shadowOf(list).performItemClick(1);
        // Tapping a user row opens a UserPopupFragment tagged with that username.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("bobby") instanceof UserPopupFragment);

        // Swiping bobby away hides the row at once; his header count drops to 0 before anything
        // reaches the server.
        list.delete(1);
        assertEquals("Friends (0),Blocked (1),carly,-,", rows(list));
        // Child 1 of the latest popup's content view is the undo control; clicking it must restore
        // bobby's row.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
        assertEquals("Friends (1),bobby,Blocked (1),carly,-,", rows(list));

        // After bobby's row is gone, carly moves from index 3 to index 2, so both deletes remove a
        // user and leave only the headers and the trailer.
        list.delete(1);
        list.delete(2);
        assertEquals("Friends (0),Blocked (0),-,", rows(list));
        // Advances the main looper by four seconds so the pending removals go through; the cache
        // and then both of alice's server lists must be empty.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertEquals("|", cache());
        waitFor(() -> ((List<?>) alice.call("account/friends.find", OtherUser.map()).get("list")).isEmpty()
                && ((List<?>) alice.call("account/blocks.find", OtherUser.map()).get("list")).isEmpty());
    }

    @Test
    public void addFriendByExactUsername() throws Exception {
        // bobby exists only on the server, with no link to alice, so her list starts empty.
        new OtherUser(server.getWsUrl(), "bobby");
        alice = new OtherUser(server.getWsUrl(), "alice");
        logIn("alice");
        FriendsActivity activity = openFriends();
        EnhancedListView list = list(activity);
        // Three items is an empty list: two headers plus the trailing item.
        waitFor(() -> list.getAdapter().getCount() == 3);
        shadowOf(activity).clickMenuItem(R.id.action_add_contact);
        ShadowLooper.idleMainLooper();
        // Index 0 works here because the add dialog is the only fragment on this activity.
        AddContactDialogFragment dialog = (AddContactDialogFragment) activity.getFragmentManager().getFragments().get(0);
        EditText name = dialog.getView().findViewById(R.id.editUsernameFind);
        // "bobb" is a prefix of a real username and must still find nobody. The failure shows up
        // as the field's hint, and the typed text is cleared.
        name.setText("bobb");
        dialog.getView().findViewById(R.id.btnUsernameFind).performClick();
        waitFor(() -> "No user named bobb".equals(String.valueOf(name.getHint())));
        assertEquals("", name.getText().toString());
        name.setText("bobby");
        dialog.getView().findViewById(R.id.btnUsernameFind).performClick();
        View add = dialog.getView().findViewById(R.id.layoutAddUser);
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.findViewById(R.id.btnAddContact).performClick();
        waitFor(() -> "bobby is now your friend".equals(ShadowToast.getTextOfLatestToast()));
        // Adding through the dialog updates the open list, the cache and the server, and the
        // dialog closes.
        assertEquals("Friends (1),bobby,Blocked (0),-,", rows(list));
        assertEquals("bobby,|", cache());
        assertTrue(dialog.isRemoving() || dialog.getDialog() == null);
        assertEquals(1, ((List<?>) alice.call("account/friends.find", OtherUser.map()).get("list")).size());
    }

    @Test
    public void userCardActsOnTheUser() throws Exception {
        FriendsActivity activity = openFriendsOfAlice();
        EnhancedListView list = list(activity);
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        View card = ((UserPopupFragment) activity.getFragmentManager().findFragmentByTag("bobby")).getView();
        // The bio is the one bob set on his own connection in openFriendsOfAlice.
        assertEquals("Hi, I am Bob", ((TextView) card.findViewById(R.id.tvBio)).getText().toString());
        Button friend = card.findViewById(R.id.btnAddRemoveContact);
        // The button is checked only once it is enabled and shows the label for bob's current
        // state, so the click below acts on a loaded card.
        waitFor(() -> friend.isEnabled() && "Remove friend".equals(friend.getText().toString()));
        friend.performClick();
        waitFor(() -> "Add friend".equals(friend.getText().toString()));
        // Removing a friend from the card also updates the list and the cache underneath it.
        assertEquals("Friends (0),Blocked (1),carly,-,", rows(list));
        assertEquals("|carly,", cache());
        friend.performClick();
        waitFor(() -> "Remove friend".equals(friend.getText().toString()));
        assertEquals("Friends (1),bobby,Blocked (1),carly,-,", rows(list));

        Button block = card.findViewById(R.id.btnBlock);
        // Clicking before the block listener is attached would do nothing.
        waitFor(block::hasOnClickListeners);
        block.performClick();
        waitFor(() -> "Unblock".equals(block.getText().toString()) && block.isEnabled());
        assertEquals("User blocked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A blocked friend stays in the friends section and also shows under blocked, so bobby
        // appears twice.
        assertEquals("Friends (1),bobby,Blocked (2),carly,bobby,-,", rows(list));
        assertEquals("bobby,|carly,bobby,", cache());
        assertEquals(2, ((List<?>) alice.call("account/blocks.find", OtherUser.map()).get("list")).size());
        block.performClick();
        waitFor(() -> "Block".equals(block.getText().toString()) && block.isEnabled());
        assertEquals("Friends (1),bobby,Blocked (1),carly,-,", rows(list));
        assertEquals("bobby,|carly,", cache());

        // Sending a message starts ConversationsActivity with the room id of bob's first
        // conversation, so the conversation exists on the server for both users.
        card.findViewById(R.id.btnSendMessage).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationsActivity.class.getName(), conversation.getComponent().getClassName());
        Map<String, Object> conv = (Map<String, Object>) ((List<?>) bob.call("account/conversations.find", OtherUser.map()).get("list")).get(0);
        assertEquals(((Number) conv.get("id")).intValue(), conversation.getIntExtra("extra_room_id", -1));

        // The card is opened again here, and abuse is reported through its button; the alert's
        // positive button confirms the report.
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().findFragmentByTag("bobby").getView().findViewById(R.id.btnReportAbuse).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Abuse reported".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFailedBlockOrLookupSaysSoAndShowsTheStateKept() throws Exception {
        FriendsActivity activity = openFriendsOfAlice();
        shadowOf(list(activity)).performItemClick(1);
        ShadowLooper.idleMainLooper();
        Button block = activity.getFragmentManager().findFragmentByTag("bobby").getView().findViewById(R.id.btnBlock);
        waitFor(block::hasOnClickListeners);
        // With failing set for account/blocks.create, the block must end in an error toast and the
        // button must keep its Block label.
        failing("account/blocks.create");
        block.performClick();
        waitFor(() -> "Could not block user".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Block", block.getText().toString());

        failing("account.find");
        shadowOf(activity).clickMenuItem(R.id.action_add_contact);
        ShadowLooper.idleMainLooper();
        // Filtered by type because bobby's UserPopupFragment is also in this fragment manager.
        AddContactDialogFragment dialog = (AddContactDialogFragment) activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AddContactDialogFragment).findFirst().get();
        ((EditText) dialog.getView().findViewById(R.id.editUsernameFind)).setText("bobby");
        dialog.getView().findViewById(R.id.btnUsernameFind).performClick();
        waitFor(() -> "Could not search for users".equals(ShadowToast.getTextOfLatestToast()));
        // After the search fails, no dialog is left on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void blockingTakesTheUsersMessagesFromAnOpenConversation() throws Exception {
        bob = new OtherUser(server.getWsUrl(), "bobby");
        User me = signUp("alice", "secret1");
        User[] cached = new User[1];
        // Waits until the cache holds the signed-in user before the conversation is opened.
        BanterCache.getInstance().requestCurrentUser(new BanterCache.CurrentUserResponse() {
            public void onResult(User u) {
                cached[0] = u;
            }

            public void onError() {
            }
        });
        waitFor(() -> cached[0] != null);
        int id = ConversationsTest.conv(bob, me.getId());
        bob.call("account/conversations/messages.create", OtherUser.map("conversation_id", id, "content_type", "message", "content", "hello from bob"));
        ConversationsActivity activity = Robolectric.buildActivity(ConversationsActivity.class,
                new Intent().putExtra("extra_room_id", id)).setup().get();
        Supplier<ListView> list = () -> activity.findViewById(R.id.messages_list);
        // The count must drop from 2 to 1 once bob is blocked, and go back to 2 once he is
        // unblocked.
        waitFor(() -> list.get() != null && list.get().getCount() == 2);
        ShadowLooper.idleMainLooper();
        // Tapping the avatar in child row 1 opens bob's card, tagged "bobby", over the
        // conversation.
        list.get().getChildAt(1).findViewById(R.id.ivAvatar).performClick();
        ShadowLooper.idleMainLooper();
        Button block = activity.getFragmentManager().findFragmentByTag("bobby").getView().findViewById(R.id.btnBlock);
        waitFor(block::hasOnClickListeners);
        block.performClick();
        waitFor(() -> list.get().getCount() == 1);
        waitFor(block::isEnabled);
        block.performClick();
        waitFor(() -> "Block".equals(block.getText().toString()));
        waitFor(() -> list.get().getCount() == 2);
    }

    @Test
    public void aFailedRemovalOrUnblockPutsTheRowBack() throws Exception {
        FriendsActivity activity = openFriendsOfAlice();
        EnhancedListView list = list(activity);
        // Deleting both accounts on the server makes the delayed friend removal and unblock fail
        // once the four seconds pass. Each failure then shows its toast and puts the row back in
        // the list and in the cache.
        bob.call("account.delete", OtherUser.map());
        carl.call("account.delete", OtherUser.map());
        list.delete(1);
        list.delete(2);
        assertEquals("Friends (0),Blocked (0),-,", rows(list));
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        waitFor(() -> ShadowToast.showedToast("Removing friend failed") && ShadowToast.showedToast("Unblock failed"));
        assertEquals("Friends (1),bobby,Blocked (1),carly,-,", rows(list));
        assertEquals("bobby,|carly,", cache());
    }
}
