/*
 * Exercises the public chat-room screens against the server that AppTestCase starts. Alice uses
 * the app, while two OtherUser connections, one for her other session (web) and one for bobby,
 * create topics, join rooms and post through raw procedure calls. Helpers cache topics, open them
 * in the room pager and reach each page's fragment, list and MessageAdapter, type and send, wait
 * for banners and user cards, and inject user-channel events straight into NotificationHandler.
 * Most effects are asynchronous, so each check after an action waits through waitFor or
 * waitFrames, which run the main looper until the condition holds.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.banter.android.activities.BanterWebViewActivity;
import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.activities.ConversationsActivity;
import me.banter.android.activities.InviteUsersToRoomActivity;
import me.banter.android.adapters.MessageAdapter;
import me.banter.android.adapters.TopicsPagerAdapter;
import me.banter.android.fragments.SingleChatRoomFragment;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.Message;
import me.banter.android.models.RoomInfo;
import me.banter.android.models.User;
import me.banter.android.net.API;
import me.banter.android.net.AddOrRemoveFriendRequest;
import me.banter.android.net.NotificationHandler;
import me.banter.android.net.TopicsFindByIdRequest;
import me.banter.android.net.TopicsFindRequest;
import me.banter.android.net.TopicsJoinRequest;
import me.banter.android.models.Topic;

/** The public-room jobs: alice uses the app, bobby is another user on his own connection. */
public class ChatRoomsTest extends AppTestCase {
    /**
     * The signed-in app user returned by FriendsTest.logIn, whose id forms the user channel that
     * push targets.
     */
    User me;
    /**
     * web signs in with alice's own username, so its calls act as a second session of the app
     * user; bob is a different account.
     */
    OtherUser web, bob;
    /**
     * Set by open, and directly by tests that build the activity themselves; only open sets c, so
     * c.pause and similar calls follow an open.
     */
    ChatRoomsActivity a;
    ActivityController<ChatRoomsActivity> c;

    /** alice signs in to the app and is also signed in elsewhere (web); bobby is another user. */
    @Before
    public void users() throws Exception {
        // Both connections use the WebSocket URL that AppTestCase's setup gave the app.
        web = new OtherUser(server.getWsUrl(), "alice");
        bob = new OtherUser(server.getWsUrl(), "bobby");
        me = FriendsTest.logIn("alice");
    }

    /**
     * Topics made here belong to bobby; myProtectedTopic instead creates through the app, which
     * makes alice the moderator.
     */
    int topic(String name, boolean prot) throws Exception {
        // The topic id is read from the "id" field of the call's result map.
        return num(bob.call("topic.create", OtherUser.map("name", name, "protected", prot)), "id");
    }

    int bobJoins(int topicId) throws Exception {
        // One topic id is sent, so only the first entry of the returned "list" is read for its
        // room id.
        List<?> rooms = (List<?>) bob.call("topic/room/members.create", OtherUser.map("topic_ids", Arrays.asList(topicId))).get("list");
        return num((Map<?, ?>) rooms.get(0), "room_id");
    }

    void bobSays(int room, String text) throws Exception {
        // The content_type "message" posts plain text into the room as bobby.
        bob.call("topic/room/messages.create", OtherUser.map("room_id", room, "content_type", "message", "content", text));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    User bobUser() {
        // Holds only id and username, for contains checks against the cached member and moderator
        // lists.
        return new User((Map) OtherUser.map("id", bob.id, "username", "bobby"));
    }

    static int num(Map<?, ?> m, String k) {
        // Casts to Number, not Integer, because parsed JSON numbers may arrive as any Number type;
        // intValue truncates, so 7.0 gives 7.
        return ((Number) m.get(k)).intValue();
    }

    /** Caches the topics as a topic list does, opens them in the room pager and waits for the first page's history. */
    MessageAdapter open(int... ids) {
        // One-element arrays let the anonymous callback and the lambda set a flag that stays
        // effectively final.
        final boolean[] done = new boolean[1];
        List<Integer> list = new java.util.ArrayList<Integer>();
        for (int id : ids) list.add(id);
        new TopicsFindByIdRequest(list, new TopicsFindRequest.Response() {
            public void onTopicsReady(List<Topic> topics) {
                done[0] = true;
            }

            // An error leaves done false, so a failed lookup ends in waitFor's timeout failure.
            public void onError(String error) {
            }
        }).execute();
        waitFor(() -> done[0]);
        // The whole id array goes to the pager, and the first id is the page shown at start.
        Intent i = new Intent(BanterApplication.getInstance(), ChatRoomsActivity.class)
                .putExtra(ChatRoomsActivity.EXTRA_TOPIC_IDS_LIST, ids).putExtra(ChatRoomsActivity.EXTRA_TOPIC_ID, ids[0]);
        c = Robolectric.buildActivity(ChatRoomsActivity.class, i).setup();
        a = c.get();
        // Returns only after page 0's fragment, view and list adapter exist.
        return messages(0);
    }

    SingleChatRoomFragment page(int i) {
        // getFragmentAtPosition returns null until the pager has built that page, which messages
        // guards against.
        return ((TopicsPagerAdapter) ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter()).getFragmentAtPosition(i);
    }

    MessageAdapter messages(int i) {
        // The checks are chained with && so that each one runs only when the one before it holds,
        // avoiding nulls while the page is still being built.
        waitFor(() -> page(i) != null && page(i).getView() != null && list(page(i)).getAdapter() != null);
        // The list carries header views, so its adapter is a HeaderViewListAdapter that must be
        // unwrapped to reach the MessageAdapter.
        return (MessageAdapter) ((HeaderViewListAdapter) list(page(i)).getAdapter()).getWrappedAdapter();
    }

    static ListView list(SingleChatRoomFragment f) {
        return (ListView) f.getView().findViewById(R.id.messages_list);
    }

    View row(MessageAdapter ad, int i) {
        // Passing no convertView builds a fresh row from the item's current state, so tests call
        // it again after a change (pending, then sent). The parent is always page 0's list.
        return ad.getView(i, null, list(page(0)));
    }

    EditText box() {
        return (EditText) page(0).getView().findViewById(R.id.messaging_edit_text);
    }

    void send(String text) {
        // The app adds the pending message as soon as the button is clicked; tests read item 0
        // right after sending without waiting.
        box().setText(text);
        page(0).getView().findViewById(R.id.btnSend).performClick();
    }

    ChatRoomInfo room(int topicId) {
        // Null once the room is no longer cached, for example after leaving it.
        return BanterCache.getInstance().getChatRoomFromTopicId(topicId);
    }

    /** Waits as time passes in steps, so that animations and frames run. */
    static void waitFrames(java.util.concurrent.Callable<Boolean> condition) {
        waitFor(() -> {
            // Each check first moves the main looper's clock ahead 20 ms, so delayed posts,
            // animators and frames run. waitFor's 30-second limit is on the wall clock, not on
            // this looper time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** Waits for a banner at the top, letting the banners before it slide in and fade away. */
    void banner(String text) {
        // The banner container is the second child of the content frame (index 1), next to the
        // activity's own layout at index 0.
        ViewGroup banners = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(1);
        waitFrames(() -> {
            for (int i = 0; i < banners.getChildCount(); i++) {
                // Every banner child is read as a TextView, and a match on any of them ends the
                // wait.
                if (((TextView) banners.getChildAt(i)).getText().toString().equals(text)) return true;
            }
            return false;
        });
    }

    /** Taps the link spanning exactly start to end in the text. */
    static void tap(TextView text, int start, int end) {
        Spanned s = (Spanned) text.getText();
        // getSpans returns every span that overlaps the range, so only spans with exactly these
        // bounds are clicked. For example, 4 to 10 in "hey @alice" is "@alice".
        for (ClickableSpan span : s.getSpans(start, end, ClickableSpan.class)) {
            if (s.getSpanStart(span) == start && s.getSpanEnd(span) == end) span.onClick(text);
        }
    }

    /** Waits for the user's card to show. */
    DialogFragment card(String username) {
        // The fragment is tagged with the username, and its dialog is created later than the
        // fragment is added, so the wait needs both.
        waitFor(() -> a.getFragmentManager().findFragmentByTag(username) != null
                && ((DialogFragment) a.getFragmentManager().findFragmentByTag(username)).getDialog() != null);
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(username);
    }

    @Test
    public void opensGivenRoomsInPagerJoinsAndShowsHistoryOrEmptyRoom() throws Exception {
        // Only dogs gets a message, so cats opens with an empty history and dogs with one message.
        int cats = topic("cats", false), dogs = topic("dogs", false);
        bobSays(bobJoins(dogs), "woof");

        MessageAdapter catsMessages = open(cats, dogs);
        assertEquals(RoomInfo.MemberState.joined, room(cats).getMemberState());
        assertEquals("cats", a.getActionBar().getTitle());
        // The empty view shows with its invite and share buttons instead of rows.
        assertEquals(0, catsMessages.getCount());
        View empty = list(page(0)).getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertNotNull(empty.findViewById(R.id.btnInviteFriends));
        empty.findViewById(R.id.btnShareRoom).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The share button starts a chooser, whose EXTRA_INTENT is the share intent that carries
        // the room link.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(room(cats).getTopic().getProductUrl()));

        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Moving to page 1 loads the dogs history and makes dogs the current topic in BanterCache.
        MessageAdapter dogsMessages = messages(1);
        assertEquals("dogs", a.getActionBar().getTitle());
        assertEquals("woof", ((Message) dogsMessages.getItem(0)).getContent());
        assertEquals(dogs, BanterCache.getInstance().getCurrentTopic().getId());
    }

    @Test
    public void aNewListOfRoomsGetsItsOwnPagesAndATitleKeepsThePageShown() throws Exception {
        int birds = topic("birds", false);
        open(birds);
        int cats = topic("cats", false), dogs = topic("dogs", false);
        // A second open builds a new activity whose pager holds only the new list's pages.
        open(cats, dogs);
        SingleChatRoomFragment shown = page(0);
        assertEquals("cats", ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getPageTitle(0));
        // Reading a page title must not replace the fragment being shown.
        assertSame(shown, page(0));

        // Delivers a new intent to the same activity between pause and resume, and the title then
        // follows the new intent's topic.
        c.pause().newIntent(new Intent(a, ChatRoomsActivity.class).putExtra(ChatRoomsActivity.EXTRA_TOPIC_IDS_LIST, new int[] {birds})
                .putExtra(ChatRoomsActivity.EXTRA_TOPIC_ID, birds)).resume();
        assertEquals("birds", a.getActionBar().getTitle());
    }

    @Test
    public void roomEventsOnALinkedScreenWithNoRoomAreLeftToOtherScreens() throws Exception {
        int dogs = topic("dogs", false);
        open(dogs);
        // Opens a second screen from a view link for a room name that was never created here, so
        // it has no room and reports that it does not exist.
        Robolectric.buildActivity(ChatRoomsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://open/r/cats"))).setup();
        waitFor(() -> "Room doesn't exist".equals(ShadowToast.getTextOfLatestToast()));
        // The same room and topic ids head both pushed events for dogs.
        String ids = "\"room_id\":" + room(dogs).getRoomId() + ",\"topic_id\":" + dogs;
        String bobby = "[{\"id\":" + bob.id + ",\"username\":\"bobby\"}]";
        push("topic/room/members.update", "{" + ids + ",\"state\":\"joined\",\"members\":" + bobby + "}");
        push("topic/room/moderators.update", "{" + ids + ",\"members\":" + bobby + "}");
        // The banner must appear on the first screen, the one that has the dogs room open.
        banner("bobby joined dogs");
    }

    @Test
    public void sendsTextAsPendingThenSentAndImageUrlsAsImages() throws Exception {
        int cats = topic("cats", false);
        MessageAdapter ad = open(cats);

        send("hello");
        Message hello = (Message) ad.getItem(0);
        assertTrue(hello.getPending());
        assertEquals(View.VISIBLE, row(ad, 0).findViewById(R.id.pending_indicator).getVisibility());
        waitFor(() -> !hello.getPending());
        assertEquals(View.GONE, row(ad, 0).findViewById(R.id.pending_indicator).getVisibility());

        // Pressing the send key with an empty box must add nothing; the wait below expects exactly
        // two items.
        box().setText("");
        box().onEditorAction(EditorInfo.IME_ACTION_SEND);
        box().setText("by the send key");
        box().onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> ad.getCount() == 2 && !((Message) ad.getItem(1)).getPending());

        // bobby requests an upload, PUTs a few bytes to its upload_url and marks it completed to
        // get an access_url; sending that URL as text makes the message an image.
        Map<String, Object> upload = bob.call("upload.create", OtherUser.map("mime_type", "image/png"));
        HttpURLConnection put = (HttpURLConnection) new URL((String) upload.get("upload_url")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        assertEquals(200, put.getResponseCode());
        String url = (String) bob.call("upload.update", OtherUser.map("id", upload.get("id"), "status", "completed")).get("access_url");
        send(url);
        waitFor(() -> ad.getCount() == 3 && ((Message) ad.getItem(2)).getContentType() == Message.CONTENT_TYPE.IMAGE);
        assertEquals(url, ((Message) ad.getItem(2)).getContent());

        // The server lists newest first, so index 0 is the image just sent.
        List<?> onServer = (List<?>) bob.call("topic/room/messages.find", OtherUser.map("room_id", room(cats).getRoomId())).get("list");
        assertEquals(3, onServer.size());
        assertEquals("image", ((Map<?, ?>) onServer.get(0)).get("content_type"));
    }

    @Test
    public void pendingMessagesAreMatchedToTheirServerCopiesAlsoWhenMyOtherSessionSendsMeanwhile() throws Exception {
        int cats = topic("cats", false);
        MessageAdapter ad = open(cats);
        send("one");
        send("two");
        // web joins as alice's other session and posts while "one" and "two" may still be pending.
        web.call("topic/room/members.create", OtherUser.map("topic_ids", Arrays.asList(cats)));
        web.call("topic/room/messages.create", OtherUser.map("room_id", room(cats).getRoomId(), "content_type", "message", "content", "from web"));
        send("three");
        waitFor(() -> ad.getCount() == 4 && !((Message) ad.getItem(0)).getPending() && !((Message) ad.getItem(1)).getPending()
                && !((Message) ad.getItem(2)).getPending() && !((Message) ad.getItem(3)).getPending());
        java.util.Set<Object> sent = new java.util.HashSet<Object>();
        for (Map<?, ?> m : (List<Map<?, ?>>) bob.call("topic/room/messages.find", OtherUser.map("room_id", room(cats).getRoomId())).get("list")) {
            // The key joins the id and the content, for example 12 and "one" give "12one", so an
            // id and text must match together.
            sent.add(num(m, "id") + (String) m.get("content"));
        }
        for (int i = 0; i < 4; i++) {
            // remove fails on a second use of the same key, so the four rows must pair one-to-one
            // with the server's four messages.
            assertTrue(sent.remove(((Message) ad.getItem(i)).getId() + ((Message) ad.getItem(i)).getContent()));
        }
    }

    @Test
    public void aRefusedSendShowsTheRateLimitDialogDropsItsRowAndReleasesMyHeldMessages() throws Exception {
        int cats = topic("cats", false);
        MessageAdapter ad = open(cats);
        web.call("topic/room/members.create", OtherUser.map("topic_ids", Arrays.asList(cats)));
        // Frames run only as waitFrames lets time pass: the list's smooth scroll to the row that
        // the refused send removes would otherwise run frames without end.
        ShadowChoreographer.setPaused(true);
        // Ten messages from alice's other session come first, so the app's next send is refused.
        for (int i = 0; i < 10; i++) {
            web.call("topic/room/messages.create", OtherUser.map("room_id", room(cats).getRoomId(), "content_type", "message", "content", "web " + i));
        }
        send("one more");
        waitFrames(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog shows the app's rate-limit string.
        assertEquals(a.getString(R.string.rate_limit_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Ten rows means the refused message's row was removed and the held messages are shown in
        // order.
        waitFrames(() -> ad.getCount() == 10);
        for (int i = 0; i < 10; i++) {
            assertEquals("web " + i, ((Message) ad.getItem(i)).getContent());
        }
        list(page(0)).smoothScrollBy(0, 0);
        // The paused state is static in Robolectric's Choreographer shadow, so it is restored
        // before the test ends.
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void anotherUsersMessageJoinLeaveBanAndModeratorChangeArriveLive() throws Exception {
        int cats = topic("cats", false);
        MessageAdapter ad = open(cats);
        int roomId = room(cats).getRoomId();

        bobJoins(cats);
        banner("bobby joined cats");
        bobSays(roomId, "meow");
        waitFor(() -> ad.getCount() == 1);
        assertEquals("bobby", ((Message) ad.getItem(0)).getSender().getUsername());

        String bobby = "{\"id\":" + bob.id + ",\"username\":\"bobby\"}";
        String ids = "\"room_id\":" + roomId + ",\"topic_id\":" + cats;
        push("topic/room/moderators.update", "{" + ids + ",\"members\":[" + bobby + "]}");
        banner("bobby is now a moderator of cats");
        // The pushed moderator update is written into the cached topic's moderators.
        assertTrue(room(cats).getTopic().getModerators().contains(bobUser()));
        push("topic/room/members.update", "{" + ids + ",\"state\":\"banned\",\"members\":[" + bobby + "]}");
        banner("bobby was banned from cats");
        // Banning bobby leaves alice's own member state unchanged; only a ban naming her id
        // changes it.
        assertEquals(RoomInfo.MemberState.joined, room(cats).getMemberState());
        push("topic/room/members.update", "{" + ids + ",\"state\":\"banned\",\"members\":[{\"id\":" + me.getId() + ",\"username\":\"alice\"}]}");
        waitFor(() -> room(cats).getMemberState() == RoomInfo.MemberState.banned);

        assertTrue(room(cats).getMembers().contains(bobUser()));
        // bobby leaves through the server, and the cached member list must drop him once the event
        // arrives.
        bob.call("topic/room/members.delete", OtherUser.map("room_ids", Arrays.asList(roomId)));
        waitFor(() -> !room(cats).getMembers().contains(bobUser()));
    }

    /** What the server pushes on the user channel, handed to the app's subscriber for that channel. */
    void push(String type, String data) {
        // The event is handed to the app's handler on the test thread. type and data are spliced
        // into the JSON text, so data must itself be valid JSON, such as an object or array.
        NotificationHandler.getInstance().onEvent("user:" + me.getId(),
                new com.google.gson.JsonParser().parse("{\"type\":\"" + type + "\",\"data\":" + data + "}"));
    }

    @Test
    public void myModeratorChangeArrivingBeforeTheHistoryIsKeptForTheMenu() throws Exception {
        int cats = topic("cats", false);
        // Joining first caches the room, so the moderator push below can find it before any
        // history is loaded.
        API.getInstance().joinTopic(cats);
        waitFor(() -> room(cats) != null);
        a = Robolectric.buildActivity(ChatRoomsActivity.class, new Intent(BanterApplication.getInstance(), ChatRoomsActivity.class)
                .putExtra(ChatRoomsActivity.EXTRA_TOPIC_IDS_LIST, new int[] {cats}).putExtra(ChatRoomsActivity.EXTRA_TOPIC_ID, cats)).setup().get();
        // The push arrives before messages(0) waits for the history, so the flag must survive the
        // history load.
        push("topic/room/moderators.update", "{\"room_id\":" + room(cats).getRoomId() + ",\"topic_id\":" + cats
                + ",\"members\":[{\"id\":" + me.getId() + ",\"username\":\"alice\"}]}");
        messages(0);
        assertTrue(room(cats).isRoomModerator());
        // The options menu must show room settings because alice is now a moderator.
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_room_settings).isVisible());
    }

    @Test
    public void mentionsFromCardAndLongPressAreMarkedAndOpenTheUsersCard() throws Exception {
        int cats = topic("cats", false);
        int roomId = bobJoins(cats);
        bobSays(roomId, "hi");
        MessageAdapter ad = open(cats);
        waitFor(() -> ad.getCount() == 1);

        // A long press on the avatar puts "@bobby " in the message box; the card's reply button
        // does the same.
        row(ad, 0).findViewById(R.id.ivAvatar).performLongClick();
        assertEquals("@bobby ", box().getText().toString());

        box().setText("");
        row(ad, 0).findViewById(R.id.ivAvatar).performClick();
        card("bobby").getDialog().findViewById(R.id.btnAtReply).performClick();
        assertEquals("@bobby ", box().getText().toString());

        bobSays(roomId, "hey @alice");
        waitFor(() -> ad.getCount() == 2);
        TextView text = (TextView) row(ad, 1).findViewById(R.id.tvMessage);
        // Characters 4 to 10 of "hey @alice" are "@alice", coloured purple because it names the
        // app user.
        ForegroundColorSpan color = ((Spanned) text.getText()).getSpans(4, 10, ForegroundColorSpan.class)[0];
        assertEquals(a.getResources().getColor(R.color.purple), color.getForegroundColor());
        tap(text, 4, 10);
        card("alice");
    }

    @Test
    public void mentionRangesCoverOnlyRoomMembersInPendingAndSentMessages() throws Exception {
        int cats = topic("cats", false);
        bobJoins(cats);
        MessageAdapter ad = open(cats);
        // "@bobby" spans 4 to 10. "@nobody", at 15 to 22, names no room member, so it gets no
        // mention entry and no colour.
        send("hey @bobby and @nobody");
        Message m = (Message) ad.getItem(0);
        // m is read once, so the second pass checks the same Message object after it stops
        // pending, and the wait then returns at once.
        for (int i = 0; i < 2; i++) { // the pending message, then the server's copy in its place
            List<Message.MetaData> mentions = m.getMetaData(Message.MetaData.TYPE_MENTION);
            assertEquals(1, mentions.size());
            assertEquals(4, mentions.get(0).getStart());
            assertEquals(10, mentions.get(0).getEnd());
            waitFor(() -> !m.getPending());
        }
        Spanned s = (Spanned) ((TextView) row(ad, 0).findViewById(R.id.tvMessage)).getText();
        assertEquals(0, s.getSpans(15, 22, ForegroundColorSpan.class).length);
    }

    @Test
    public void memberListOpensDrawerWithModeratorsAndMembers() throws Exception {
        int cats = topic("cats", false);
        bobJoins(cats);
        open(cats);
        shadowOf(a).clickMenuItem(R.id.action_member_list);
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // The drawer's slide advances only when computeScroll runs, so each frame calls it before
        // checking.
        waitFrames(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(a.findViewById(R.id.members_drawer));
        });
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.members_list);
        assertEquals(5, rows.getChildCount());
        // Row 1 is bobby, the room's other member.
        assertEquals("bobby", ((TextView) rows.getChildAt(1).findViewById(R.id.tvUsername)).getText().toString());
        rows.getChildAt(1).performClick();
        card("bobby");
    }

    @Test
    public void invitesPickedFriendsAndSharesOrCopiesTheRoomLink() throws Exception {
        int cats = topic("cats", false);
        final boolean[] friended = new boolean[1];
        // Loading the friend list first lets adding bobby update a cached list; the flag is then
        // reused for the add.
        BanterCache.getInstance().requestFriendedUsers(users -> friended[0] = true);
        waitFor(() -> friended[0]);
        friended[0] = false;
        new AddOrRemoveFriendRequest(bobUser(), true, new AddOrRemoveFriendRequest.Response() {
            public void onResult(boolean adding) {
                friended[0] = true;
            }

            public void onError(boolean adding) {
            }
        }).execute();
        waitFor(() -> friended[0]);
        open(cats);
        page(0).getView().findViewById(R.id.btnInviteFriends).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(InviteUsersToRoomActivity.class.getName(), intent.getComponent().getClassName());
        InviteUsersToRoomActivity invite = Robolectric.buildActivity(InviteUsersToRoomActivity.class, intent).setup().get();

        ListView friends = (ListView) invite.findViewById(R.id.listView);
        // bobby is alice's only friend, so the invite list has one entry.
        waitFor(() -> friends.getAdapter().getCount() == 1);
        shadowOf(friends).performItemClick(0);
        shadowOf(invite).clickMenuItem(R.id.action_invite_add);
        waitFor(invite::isFinishing);
        // Inviting reaches bobby as an account/conversations.create event on his connection.
        waitFor(() -> bob.events.size() > 0);
        assertEquals("account/conversations.create", bob.events.get(0).get("type"));

        // A second invite screen for the same public room shows the room's link, which is copied
        // on a tap and shared through a chooser.
        invite = Robolectric.buildActivity(InviteUsersToRoomActivity.class, intent).setup().get();
        TextView link = (TextView) invite.findViewById(R.id.shareRoomUrl);
        String url = room(cats).getTopic().getProductUrl();
        assertEquals(url, link.getText().toString());
        link.performClick();
        ClipboardManager clip = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        invite.findViewById(R.id.shareUrlButton).performClick();
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        Intent share = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(url));
    }

    int myProtectedTopic(String name) {
        // Created through the app's own request, so alice owns the topic and is its moderator.
        return createTopic(name, true).getId();
    }

    @Test
    public void protectedRoomSharesItsInviteLinkWhichAModeratorCanReset() throws Exception {
        int secret = myProtectedTopic("secret");
        open(secret);
        Intent intent = new Intent(a, InviteUsersToRoomActivity.class).putExtra("room_id", room(secret).getRoomId());
        InviteUsersToRoomActivity invite = Robolectric.buildActivity(InviteUsersToRoomActivity.class, intent).setup().get();
        TextView link = (TextView) invite.findViewById(R.id.shareRoomUrl);
        // A protected room's invite screen shows a link containing "/invite/", loaded
        // asynchronously.
        waitFor(() -> link.getText().toString().contains("/invite/"));
        String first = link.getText().toString();

        shadowOf(invite).clickMenuItem(R.id.action_invite_reset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the reset is confirmed, the link must differ from the first one.
        waitFor(() -> link.getText().toString().contains("/invite/") && !link.getText().toString().equals(first));
        link.performClick();
        ClipboardManager clip = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void moderatorOpensRoomSettingsPage() throws Exception {
        int secret = myProtectedTopic("secret");
        open(secret);
        assertTrue(room(secret).isRoomModerator());
        shadowOf(a).clickMenuItem(R.id.action_room_settings);
        Intent intent = shadowOf(a).getNextStartedActivity();
        BanterWebViewActivity web = Robolectric.buildActivity(BanterWebViewActivity.class, intent).setup().get();
        waitFor(() -> web.getFragmentManager().findFragmentById(R.id.container).getView() != null);
        WebView view = (WebView) web.getFragmentManager().findFragmentById(R.id.container).getView();
        // The settings page is the room admin URL plus "/topics/" and the topic id, titled with
        // the topic name and " settings".
        assertEquals(server.getRoomAdminUrl() + "/topics/" + secret, shadowOf(view).getLastLoadedUrl());
        assertEquals("secret settings", web.getTitle().toString());
    }

    @Test
    public void aWebPageScreenBackInFrontLoadsTheNewIntentsPage() throws Exception {
        Intent intent = new Intent(BanterApplication.getInstance(), BanterWebViewActivity.class).putExtra(BanterWebViewActivity.URL, server.getWebUrlPrefix() + "/one");
        ActivityController<BanterWebViewActivity> web = Robolectric.buildActivity(BanterWebViewActivity.class, intent).setup();
        // Saving state and stopping mirrors a screen that went to the background.
        web.pause().saveInstanceState(new Bundle()).stop();
        // The new intent arrives before restart, and the shown page must follow its URL, not the
        // first one.
        web.newIntent(new Intent(intent).putExtra(BanterWebViewActivity.URL, server.getWebUrlPrefix() + "/two")).restart().resume();
        WebView view = (WebView) web.get().getFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(server.getWebUrlPrefix() + "/two", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void leavingAfterConfirmDropsTheRoomFromMyRoomsAndTheStream() throws Exception {
        int cats = topic("cats", false);
        int roomId = bobJoins(cats);
        bobSays(roomId, "meow");
        open(cats);
        // bobby's message puts the room into the stream and into alice's history topics before she
        // leaves.
        waitFor(() -> !BanterCache.getInstance().getStreamMessages().isEmpty());
        assertTrue(BanterCache.getInstance().getHistoryTopics().contains(room(cats).getTopic()));
        shadowOf(a).clickMenuItem(R.id.action_leave_room);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        // Leaving finishes the screen and drops the room from the cache.
        waitFor(() -> room(cats) == null);
        // bob leaving and losing his mod rights in a room alice isn't in reach her all the same
        int dogs = topic("dogs", false);
        String bobGone = "{\"room_id\":" + bobJoins(dogs) + ",\"topic_id\":" + dogs + ",\"members\":[{\"id\":" + bob.id + ",\"username\":\"bobby\"}]}";
        push("topic/room/members.delete", bobGone);
        push("topic/room/moderators.delete", bobGone);
        // Events about another user in a room alice is not in must not add stream messages.
        assertTrue(BanterCache.getInstance().getStreamMessages().isEmpty());
        for (Topic t : BanterCache.getInstance().getHistoryTopics()) assertFalse(t.getId() == cats);
        List<?> members = (List<?>) bob.call("topic/room/members.find", OtherUser.map("room_id", roomId)).get("list");
        // On the server the left room now holds only bobby.
        assertEquals(1, members.size());
    }

    @Test
    public void closingANonFavoriteRoomWithOver15JoinedLeavesThatRoom() throws Exception {
        List<Integer> ids = new java.util.ArrayList<Integer>();
        // Sixteen joined rooms is one over the limit of 15 named in the test.
        for (int i = 0; i < 16; i++) ids.add(topic("room " + i, false));
        boolean[] joined = new boolean[1];
        new TopicsJoinRequest(ids, new TopicsJoinRequest.Response() {
            public void onResult(List<ChatRoomInfo> rooms) {
                joined[0] = true;
            }

            public void onFail(String message) {
            }
        }).execute();
        waitFor(() -> joined[0]);
        // Making topic 1 current marks it as viewed before topic 0 is opened.
        BanterCache.getInstance().setCurrentTopic(room(ids.get(1)).getTopic()); // viewed before
        Thread.sleep(5);
        open(ids.get(0));
        // Destroying the screen closes room 0, which is then left; room 1 must stay joined.
        c.pause().stop().destroy();
        waitFor(() -> room(ids.get(0)) == null);
        assertNotNull(room(ids.get(1)));
    }

    @Test
    public void withoutAccessTheBoxIsShutAndAModeratorsCardAsksForAccess() throws Exception {
        // bobby owns this protected topic, so alice opening it is access_denied.
        int secret = topic("secret", true);
        bobSays(bobJoins(secret), "ask @bobby to join");
        MessageAdapter ad = open(secret);
        assertEquals(RoomInfo.MemberState.access_denied, room(secret).getMemberState());
        // Without access the message box is disabled and shows the access-denied hint.
        assertFalse(box().isEnabled());
        assertEquals(a.getString(R.string.room_enter_message_access_denied), box().getHint().toString());

        waitFor(() -> ad.getCount() == 1);
        // "@bobby" is at 4 to 10 of "ask @bobby to join"; tapping it opens bobby's card.
        tap((TextView) row(ad, 0).findViewById(R.id.tvMessage), 4, 10);
        card("bobby").getDialog().findViewById(R.id.btnRequestAccess).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ConversationsActivity.class.getName(), intent.getComponent().getClassName());
        // Requesting access opens a conversation whose prefilled message embeds the room's product
        // URL.
        assertEquals(a.getString(R.string.request_access_pre_populated_text, room(secret).getTopic().getProductUrl()),
                intent.getStringExtra("extra_message"));
    }
}
