/*
 * Robolectric tests that drive the app's conversation screens against the test server, with
 * OtherUser clients acting as the other accounts that create conversations, post messages and
 * watch events. The helpers conv and say create server-side data through those clients. The list
 * helpers row, text and bold read rendered rows, and pick and started walk the invite flow and
 * collect the intents it launches. Every test polls with waitFor until server pushes reach the
 * shared BanterCache singleton, then asserts on views, intents, toasts or cache state.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import de.timroes.android.listview.EnhancedListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import me.banter.android.activities.ConversationsActivity;
import me.banter.android.activities.InviteUsersToConversationActivity;
import me.banter.android.activities.MainActivity;
import me.banter.android.events.ConversationUsersChangedEvent;
import me.banter.android.events.NewMentionEvent;
import me.banter.android.fragments.SingleConversationFragment;
import me.banter.android.fragments.UserPopupFragment;
import me.banter.android.models.BanterCache;
import me.banter.android.models.Conversation;
import me.banter.android.models.Message;
import me.banter.android.models.User;
import me.banter.android.net.AddOrRemoveFriendRequest;
import me.banter.android.net.BusProvider;

public class ConversationsTest extends AppTestCase {

    private MainActivity openList() {
        // The rooms list that the tests read lives in the fragment this extra selects, so every
        // list test starts here.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("selectedFragment", 1)).setup().get();
    }

    static int conv(OtherUser u, Object... ids) throws Exception {
        // Returns the new conversation's id from the reply, cast through Number so whatever
        // numeric type the reply map holds becomes an int.
        return ((Number) u.call("account/conversations.create", OtherUser.map("member_ids", Arrays.asList(ids))).get("id")).intValue();
    }

    private static int say(OtherUser u, int conv, String text) throws Exception {
        return ((Number) u.call("account/conversations/messages.create", OtherUser.map("conversation_id", conv, "content_type", "message", "content", text)).get("id")).intValue();
    }

    private static View row(ListView list, int i) {
        // Adapter positions count header views, so list index i maps to adapter position i plus
        // the header count. Passing a null convertView builds a fresh row each call, so a poll
        // always sees current data.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row) {
        Typeface t = ((TextView) row.findViewById(R.id.tvRoomName)).getTypeface();
        // A null typeface counts as not bold. The exact style match also means a bold-italic face
        // would not count.
        return t != null && t.getStyle() == Typeface.BOLD;
    }

    @Test
    public void listShowsConversationsNewestFirstAndMovesOnNewMessage() throws Exception {
        User me = signUp("alice", "secret1");
        MainActivity main = openList();
        ListView list = main.findViewById(R.id.rooms_list);
        waitFor(() -> main.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        OtherUser carol = new OtherUser(server.getWsUrl(), "carol");
        int withBob = conv(bob, me.getId());
        say(bob, withBob, "hi from bob");
        // The pause keeps carol's message strictly later than bob's, which makes the newest-first
        // order checked below deterministic.
        Thread.sleep(5);
        int withCarol = conv(carol, me.getId());
        say(carol, withCarol, "hi from carol");
        // Two conversations give a count of 4, because the spacer rows are counted too, as the
        // single-conversation test's count of 3 shows. Waiting for bob's summary as well ensures
        // both rows are filled before the order is checked.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 4
                && text(row(list, 1), R.id.tvSummary).equals("hi from bob"));
        View first = row(list, 0);
        assertEquals("carol", text(first, R.id.tvRoomName));
        assertEquals("hi from carol", text(first, R.id.tvSummary));
        assertTrue(text(first, R.id.tvMsgTime).length() > 0);
        // The new conversation starts bold, and the later wait expects the bold to go once it is
        // opened.
        assertTrue(bold(first));

        say(bob, withBob, "bob again");
        // Bob's new message moves his conversation above carol's, so carol is now at index 1.
        waitFor(() -> text(row(list, 0), R.id.tvSummary).equals("bob again"));
        assertEquals("bobby", text(row(list, 0), R.id.tvRoomName));

        // Taps index 1, which now holds carol, so the launched intent must carry withCarol's id
        // and not bob's.
        list.performItemClick(null, 1 + list.getHeaderViewsCount(), 0);
        // Opening a conversation clears its bold state in the list.
        waitFor(() -> !bold(row(list, 1)));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(withCarol, open.getIntExtra("extra_room_id", -1));
        bob.close();
        carol.close();
    }

    /** A short list shows both spacers; a tap on either opens nothing. */
    @Test
    public void shortListLaysOutBothSpacersAndTappingThemDoesNothing() throws Exception {
        User me = signUp("alice", "secret1");
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        conv(bob, me.getId());
        MainActivity main = openList();
        ListView list = main.findViewById(R.id.rooms_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Exact 480x800 specs and a layout pass create real child views: one spacer, the single
        // conversation row and a second, distinct spacer.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getChildCount());
        assertNotSame(list.getChildAt(0), list.getChildAt(2));
        for (int i : new int[] {0, 2}) {
            // Touches 2 pixels below each spacer's top so the tap lands inside that spacer rather
            // than on the conversation row.
            int y = list.getChildAt(i).getTop() + 2;
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, y, 0));
            // Lets any click handling posted by the tap run before the next tap and the final
            // check.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        bob.close();
    }

    private static ConversationsActivity openConversation(int id) {
        return Robolectric.buildActivity(ConversationsActivity.class, new Intent().putExtra("extra_room_id", id)).setup().get();
    }

    private static List<String> messages(Activity a) {
        List<String> out = new ArrayList<>();
        ListView list = a.findViewById(R.id.messages_list);
        // Returns an empty list until the messages list and its adapter exist, so the waits can
        // poll before the screen is built.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object m = list.getAdapter().getItem(i);
            // Non-Message items are skipped. Each entry reads as type:content, with a trailing *
            // for a pending message; for example, a pending text "hi" gives "MESSAGE:hi*".
            if (m instanceof Message) out.add(((Message) m).getContentType() + ":" + ((Message) m).getContent() + (((Message) m).getPending() ? "*" : ""));
        }
        return out;
    }

    @Test
    public void conversationLoadsHistorySendsAndShowsLiveMessagesMarkedRead() throws Exception {
        User me = signUp("alice", "secret1");
        waitFor(() -> true);
        BanterCache.getInstance().clearCache(); // as after a new log-in: the current user is fetched only when needed
        OtherUser carol = new OtherUser(server.getWsUrl(), "carol");
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        conv(carol, me.getId());
        int id = conv(bob, me.getId());
        say(bob, id, "hello alice");
        // Waits until bob's message has reached the cache's stream before the screen opens.
        waitFor(() -> BanterCache.getInstance().getStreamMessages().size() == 1);
        ActivityController<ConversationsActivity> ac = Robolectric.buildActivity(ConversationsActivity.class,
                new Intent().putExtra("extra_room_id", id).putExtra("extra_message", "shared text")).setup();
        ConversationsActivity a = ac.get();
        waitFor(() -> messages(a).contains("MESSAGE:hello alice"));
        assertEquals("bobby", a.getActionBar().getTitle().toString());
        // The conversation screen opens on page 1 of its pager.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        EditText box = a.findViewById(R.id.messaging_edit_text);
        assertEquals("shared text", box.getText().toString());

        a.findViewById(R.id.btnSend).performClick();
        waitFor(() -> messages(a).contains("MESSAGE:shared text"));
        // Sending the uploaded file's URL as text is expected to produce an IMAGE message whose
        // content is that URL.
        String image = bob.upload("image/png", new byte[] {1, 2, 3});
        box.setText(image);
        a.findViewById(R.id.btnSend).performClick();
        waitFor(() -> messages(a).contains("IMAGE:" + image));

        // After the pause and resume, the cache must again name this conversation as the current
        // private room.
        ac.pause().resume();
        assertEquals(id, BanterCache.getInstance().getCurrentPrivateRoom().getRoomId());
        int live = say(bob, id, "live one");
        waitFor(() -> messages(a).contains("MESSAGE:live one"));
        // A message that arrives while the screen is open becomes the conversation's last read
        // message.
        waitFor(() -> Integer.valueOf(live).equals(BanterCache.getInstance().getConversationFromId(id).getLastReadMessageId()));
        bob.close();
        carol.close();
    }

    /** Opens the invite screen the intent names, picks the friends at the given rows and the named users by search. */
    private static InviteUsersToConversationActivity pick(Intent intent, int friends, String... names) {
        InviteUsersToConversationActivity a = Robolectric.buildActivity(InviteUsersToConversationActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.listView);
        // Waits until exactly friends rows are listed, then taps rows 0 to friends-1. These
        // positions carry no header offset.
        waitFor(() -> list.getAdapter().getCount() == friends);
        for (int i = 0; i < friends; i++) list.performItemClick(null, i, 0);
        for (String name : names) {
            EditText search = a.findViewById(R.id.editUsernameFind);
            search.setText(name);
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // Each search shows a dialog fragment tagged with the searched name. Its dialog is
            // clicked only once it exists.
            waitFor(() -> a.getFragmentManager().findFragmentByTag(name) != null
                    && ((DialogFragment) a.getFragmentManager().findFragmentByTag(name)).getDialog() != null);
            ((DialogFragment) a.getFragmentManager().findFragmentByTag(name)).getDialog().findViewById(R.id.btnAddInviteUser).performClick();
        }
        // The menu action sends the selection, and the caller collects the intent this produces
        // with started.
        shadowOf(a).clickMenuItem(R.id.action_invite_add);
        return a;
    }

    private static Intent started(Activity a) {
        // A one-element array lets the polling lambda store the intent. getNextStartedActivity
        // removes the intent it returns, so the value must be kept the first time it appears.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void inviteMenuStartsAConversationWithFriendsAndFoundUsers() throws Exception {
        signUp("alice", "secret1");
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        OtherUser carol = new OtherUser(server.getWsUrl(), "carol");
        boolean[] friended = new boolean[1];
        // Bob becomes alice's friend through the app's own request, and the flag is set only when
        // the request reports a result.
        BanterCache.getInstance().requestFriendedUsers(friends -> new AddOrRemoveFriendRequest(
                new User((Map) OtherUser.map("id", bob.id, "username", "bobby")), true, new AddOrRemoveFriendRequest.Response() {
                    public void onResult(boolean adding) {
                        friended[0] = true;
                    }

                    public void onError(boolean adding) {
                    }
                }).execute());
        waitFor(() -> friended[0]);

        MainActivity main = openList();
        shadowOf(main).clickMenuItem(R.id.action_invite);
        // The invite screen picks the one listed friend, bobby, plus carol found by search. It
        // must then start a conversation and finish itself.
        InviteUsersToConversationActivity invite = pick(started(main), 1, "carol");
        Intent open = started(invite);
        assertEquals(ConversationsActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(invite.isFinishing());
        ConversationsActivity opened = Robolectric.buildActivity(ConversationsActivity.class, open).setup().get();
        // The title names both invited members in this order.
        waitFor(() -> "carol, bobby".equals(String.valueOf(opened.getActionBar().getTitle())));
        bob.close();
        carol.close();
    }

    @Test
    public void inviteListShownAgainListsEachFriendOnce() throws Exception {
        OtherUser alice = new OtherUser(server.getWsUrl(), "alice");
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        OtherUser carol = new OtherUser(server.getWsUrl(), "carol");
        alice.call("account/friends.create", OtherUser.map("account_id", bob.id));
        FriendsTest.logIn("alice");
        InviteUsersToConversationActivity a = Robolectric.buildActivity(InviteUsersToConversationActivity.class).setup().get();
        waitFor(() -> ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount() == 1);
        alice.call("account/friends.create", OtherUser.map("account_id", carol.id));
        Fragment page = a.getFragmentManager().findFragmentById(R.id.container);
        // Detaching and reattaching the fragment rebuilds its view, so the list is found again
        // below, once carol has become a friend.
        a.getFragmentManager().beginTransaction().detach(page).commitNow();
        a.getFragmentManager().beginTransaction().attach(page).commitNow();
        ListView list = a.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 1);
        // Waiting for more than one row and then requiring exactly 2 catches bob being listed
        // twice after the reload.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void swipeLeavesAfterTheUndoWindowAndUndoKeepsTheConversation() throws Exception {
        User me = signUp("alice", "secret1");
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        say(bob, conv(bob, me.getId()), "hi");
        MainActivity main = openList();
        EnhancedListView list = main.findViewById(R.id.rooms_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Removes row 0, the conversation, which shows the undo popup. Its child 1 restores the
        // row, so the count returns to 3.
        list.delete(0);
        assertEquals(2, list.getAdapter().getCount());
        PopupWindow undo = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) undo.getContentView()).getChildAt(1).performClick();
        assertEquals(3, list.getAdapter().getCount());

        list.delete(0);
        // Child 0 of the same popup shows the message for the pending leave.
        assertEquals("Left bobby", ((TextView) ((ViewGroup) undo.getContentView()).getChildAt(0)).getText().toString());
        // Advances the main looper past the undo window so the leave is sent to the server.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> bob.events.stream().anyMatch(e -> "account/conversations.delete".equals(e.get("type"))));
        // Exactly one delete event must reach bob, so the earlier undone swipe must not have sent
        // a leave.
        assertEquals(1, bob.events.stream().filter(e -> "account/conversations.delete".equals(e.get("type"))).count());
        waitFor(() -> main.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        bob.close();
    }

    @Test
    public void conversationMenuSetsNotificationsShowsMembersAndLeaves() throws Exception {
        User me = signUp("alice", "secret1");
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        int id = conv(bob, me.getId());
        waitFor(() -> BanterCache.getInstance().getConversationFromId(id) != null);
        ConversationsActivity a = openConversation(id);
        waitFor(() -> a.findViewById(R.id.messaging_edit_text) != null);
        Conversation c = BanterCache.getInstance().getConversationFromId(id);
        // Each menu click moves the setting to the next value, starting from the default:
        // mentions, then off, then back to on.
        for (String expected : new String[] {"mentions", "off", "on"}) {
            shadowOf(a).clickMenuItem(R.id.action_notifications);
            waitFor(() -> c.getNotifications().toString().equals(expected));
        }
        assertEquals(a.getString(R.string.action_notifications_on), ShadowToast.getTextOfLatestToast());

        shadowOf(a).clickMenuItem(R.id.action_member_list);
        ViewGroup members = a.findViewById(R.id.members_list);
        // Two children, one for each member of the conversation.
        assertEquals(2, members.getChildCount());
        members.getChildAt(0).performClick();
        // Tapping the first member opens a user popup tagged with bobby's name.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("bobby") instanceof UserPopupFragment);

        shadowOf(a).clickMenuItem(R.id.action_leave_room);
        waitFor(a::isFinishing);
        // Leaving removes the conversation from the cache.
        assertEquals(null, BanterCache.getInstance().getConversationFromId(id));
        bob.close();
    }

    /** The open screen keeps working once its conversation has left the cache, and a failed save reported after it closed shows its toast. */
    @Test
    public void conversationScreenSurvivesItsConversationLeavingAndAFailedSaveAfterClosing() throws Exception {
        // A second client signed in as alice lets the test delete the conversation on the server
        // without going through the app.
        OtherUser web = new OtherUser(server.getWsUrl(), "alice");
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        FriendsTest.logIn("alice");
        int id = conv(bob, web.id);
        waitFor(() -> BanterCache.getInstance().getConversationFromId(id) != null);
        ActivityController<ConversationsActivity> ac = Robolectric.buildActivity(ConversationsActivity.class,
                new Intent().putExtra("extra_room_id", id)).setup();
        ConversationsActivity a = ac.get();
        waitFor(() -> a.findViewById(R.id.messaging_edit_text) != null);

        shadowOf(a).clickMenuItem(R.id.action_notifications);
        BanterCache.getInstance().currentUserLeftConversation(id); // as a leave does
        // Reproduces a leave in the cache and on the bus while the screen is still open. The
        // mention event that follows must not break the screen.
        BusProvider.getBus().post(new ConversationUsersChangedEvent(ConversationUsersChangedEvent.ACTION.LEFT, id, new ArrayList<User>()));
        ((SingleConversationFragment) a.getFragmentManager().getFragments().stream().filter(f -> f instanceof SingleConversationFragment)
                .findFirst().get()).onNewMentionEvent(new NewMentionEvent(id, NewMentionEvent.RoomType.PrivateRoom, "bobby"));
        // The first notifications click from above is still expected to show its mention toast
        // after the conversation has left the cache.
        waitFor(() -> a.getString(R.string.action_notifications_mention).equals(ShadowToast.getTextOfLatestToast()));

        web.call("account/conversations.delete", OtherUser.map("conversation_id", id));
        shadowOf(a).clickMenuItem(R.id.action_notifications);
        // The server-side delete makes the next save fail. The screen is destroyed before the
        // reply arrives, and the error toast must still show.
        ac.pause().stop().destroy();
        waitFor(() -> a.getString(R.string.save_notifications_error).equals(ShadowToast.getTextOfLatestToast()));
        web.close();
        bob.close();
    }

    @Test
    public void invitingToAOneToOneCreatesAConversationAndToAGroupAddsToIt() throws Exception {
        User me = signUp("alice", "secret1");
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        OtherUser carol = new OtherUser(server.getWsUrl(), "carol");
        OtherUser dave = new OtherUser(server.getWsUrl(), "dave");
        int single = conv(bob, me.getId());
        waitFor(() -> BanterCache.getInstance().getConversationFromId(single) != null);
        ConversationsActivity a = openConversation(single);
        waitFor(() -> a.findViewById(R.id.messaging_edit_text) != null);
        shadowOf(a).clickMenuItem(R.id.action_invite);
        // Inviting carol from a one-to-one conversation creates a new group rather than changing
        // the original one.
        int group = started(pick(started(a), 0, "carol")).getIntExtra("extra_room_id", -1);
        assertTrue(group != single);
        assertEquals(2, BanterCache.getInstance().getConversationFromId(single).getMembers().size());
        assertEquals(3, BanterCache.getInstance().getConversationFromId(group).getMembers().size());

        // The group holds alice, bobby and carol. Adding bobby again along with dave leaves 4
        // members, so the repeat member is not counted twice.
        InviteUsersToConversationActivity add = pick(new Intent().putExtra("extra_room_id", group), 0, "bobby", "dave");
        waitFor(add::isFinishing);
        assertEquals("Users added", ShadowToast.getTextOfLatestToast());
        assertEquals(4, BanterCache.getInstance().getConversationFromId(group).getMembers().size());
        waitFor(() -> dave.events.stream().anyMatch(e -> "account/conversations.create".equals(e.get("type"))
                && ((Number) ((Map<?, ?>) e.get("data")).get("id")).intValue() == group));
        bob.close();
        carol.close();
        dave.close();
    }

    @Test
    public void listOrdersByLastMessageWithEmptyOnesLastAndKeepsReadStateFromTheServer() throws Exception {
        User me = signUp("alice", "secret1");
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        OtherUser carol = new OtherUser(server.getWsUrl(), "carol");
        OtherUser dave = new OtherUser(server.getWsUrl(), "dave");
        conv(carol, me.getId());
        say(bob, conv(bob, me.getId()), "from bob");
        Thread.sleep(5);
        say(dave, conv(dave, me.getId()), "from dave");
        MainActivity main = openList();
        ListView list = main.findViewById(R.id.rooms_list);
        // Three conversations give a count of 5, because of the two spacer rows. Dave's
        // conversation, with the latest message, comes first.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5
                && text(row(list, 0), R.id.tvSummary).equals("from dave"));
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        waitFor(() -> !bold(row(list, 0)));

        // Clearing the cache singleton makes the reopened list load everything from the server
        // again.
        setStatic(BanterCache.class, "sInstance", null);
        ListView again = openList().findViewById(R.id.rooms_list);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 5);
        assertEquals("dave", text(row(again, 0), R.id.tvRoomName));
        assertEquals("bobby", text(row(again, 1), R.id.tvRoomName));
        assertEquals("carol", text(row(again, 2), R.id.tvRoomName));
        // Dave's conversation stays read, because the read state came from the server. Bob's stays
        // unread, and carol's, which has no messages, is not bold.
        assertTrue(!bold(row(again, 0)) && bold(row(again, 1)) && !bold(row(again, 2)));
        // A conversation without messages sorts last and shows an empty summary.
        assertEquals("", text(row(again, 2), R.id.tvSummary));
        bob.close();
        carol.close();
        dave.close();
    }
}
