/*
 * Robolectric tests of push registration, notifications built from pushes, and the banners shown
 * over an open screen. The helper push reproduces the system path. It broadcasts a GCM intent to
 * the app's receiver, catches the service that starts, runs it until it stops itself, and returns
 * what the resulting notification opens, or null when none is shown. setUpChats fills the shared
 * fields me, bob, conversation and room, which later push calls use as targets, and each test that
 * calls it closes bob at the end. banners and banner find the banner container by its position in
 * the activity's content view and wait for a banner whose text starts with a given prefix.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.activities.ConversationsActivity;
import me.banter.android.activities.MainActivity;
import me.banter.android.activities.SettingsActivity;
import me.banter.android.gcm.GcmIntentService;
import me.banter.android.events.NewMentionEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.RoomInfo;
import me.banter.android.models.Topic;
import me.banter.android.models.User;
import me.banter.android.net.BusProvider;
import me.banter.android.net.TopicsJoinRequest;
import me.banter.android.util.Util;

/** Push registration, pushes shown as notifications, and the banners on an open screen (I1-I3, I5). */
public class PushTest extends AppTestCase {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared by push and notification, so both look at the same manager's notifications.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private User me;
    private OtherUser bob;
    private int conversation;
    private ChatRoomInfo room;

    @Test
    public void theMainScreenRegistersForPushOncePerVersionAndAccount() throws Exception {
        me = signUp("alice", "secret1");
        // The server's private user store is read through reflection, giving the registered device
        // set of each user keyed by id.
        Map<?, ?> users = (Map<?, ?>) field(field(server, "store"), "users");
        Object user = users.get(me.getId());
        Set<?> devices = (Set<?>) field(user, "devices"); // the stand-in's record of this user's devices
        Intent main = new Intent(app, MainActivity.class).putExtra("selectedFragment", 1);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Registration runs in the background, so the test waits for it to reach the server.
        waitFor(() -> !devices.isEmpty());
        SharedPreferences prefs = BanterApplication.getInstance().getPrefs();
        // Exactly one device must be recorded, and its text is "gcm:" plus the id the app saved in
        // its preferences.
        assertEquals("[gcm:" + prefs.getString(BanterApplication.PROPERTY_REG_ID, null) + "]", devices.toString());
        assertEquals(Util.getAppVersionName(), prefs.getString(BanterApplication.PROPERTY_APP_VERSION, null));

        // A second start with the same version and account must register nothing; settle gives any
        // late request time to arrive before checking.
        devices.clear();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        settle();
        assertTrue(devices.isEmpty());
        // A stored version that differs from Util.getAppVersionName() makes the next start
        // register again.
        prefs.edit().putString(BanterApplication.PROPERTY_APP_VERSION, "0.1").commit();
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor(() -> !devices.isEmpty());

        // the next account signed in on this phone gets the kept id too
        assertTrue(shadowOf(shown).clickMenuItem(R.id.action_logout));
        // The app marks a logged-out state with a user id of -1.
        waitFor(() -> BanterApplication.getInstance().getUserId() == -1);
        Object carol = users.get(signUp("carol", "secret1").getId());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        waitFor(() -> !((Set<?>) field(carol, "devices")).isEmpty());
        // Equal sets mean carol's registration used the same saved id as alice's.
        assertEquals(devices, field(carol, "devices"));
    }

    @Test
    public void pushesShowNotificationsThatOpenTheirScreens() throws Exception {
        setUpChats();
        // Notifications are checked for icon and text only once the process counts as being in the
        // background.
        inBackground();
        Intent opens = push("bobby: hi there", OtherUser.map("conversation_id", conversation));
        assertEquals("bobby: hi there", shadowOf(notification()).getContentText());
        assertOpens(ConversationsActivity.class, opens);
        assertEquals(conversation, opens.getIntExtra("extra_room_id", -1));
        // The private-message sound is a resource Uri built from the package name and the raw
        // resource id.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.notify_privatemessage, notification().sound.toString());

        opens = push("[Cats] bobby: hey @alice", OtherUser.map("topic_id", room.getTopic().getId(), "room_id", room.getRoomId()));
        assertEquals("[Cats] bobby: hey @alice", shadowOf(notification()).getContentText());
        assertOpens(ChatRoomsActivity.class, opens);
        assertEquals(room.getTopic().getId(), opens.getIntExtra("extra_topic_id", -1));

        // A push with no conversation or room data opens the main screen.
        opens = push("Banter has news", OtherUser.map());
        assertOpens(MainActivity.class, opens);
        bob.close();
    }

    @Test
    public void notificationsAreTurnedOffAndOnInSettingsFromTheMainMenu() throws Exception {
        setUpChats();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_settings));
        ListView settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get().getListView();
        // Destroying the main screen leaves only settings open; item 0 switches notifications off
        // and then back on.
        main.pause().stop().destroy();
        settings.performItemClick(null, 0, 0);
        // The two messages differ by a question mark because a repeated message is dropped, and
        // that must not be what makes the second push fail.
        assertEquals(null, push("bobby: are you there", OtherUser.map("conversation_id", conversation)));
        settings.performItemClick(null, 0, 0);
        assertNotNull(push("bobby: are you there?", OtherUser.map("conversation_id", conversation)));
        bob.close();
    }

    @Test
    public void pushesAreDroppedWhenRepeatedOpenOrForAnotherUsersMention() throws Exception {
        setUpChats();
        Map<String, Object> toRoom = OtherUser.map("topic_id", room.getTopic().getId(), "room_id", room.getRoomId());
        Map<String, Object> toConversation = OtherUser.map("conversation_id", conversation);
        assertNotNull(push("bobby: once", toConversation));
        // The same text pushed twice in a row shows only once; any new text shows again.
        assertEquals(null, push("bobby: once", toConversation));
        assertNotNull(push("bobby: twice", toConversation));

        // a conversation push mentioning me flags the conversation and sounds as a mention; a room
        // push counts only when its first mention is me, in any case
        assertNotNull(push("bobby: over here @Alice", toConversation));
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.notify_mention, notification().sound.toString());
        assertTrue(BanterCache.getInstance().getConversationFromId(conversation).hasMentions());
        assertNotNull(push("bobby pinged @alice", toConversation)); // no colon after the name
        // Only the first mention counts, and @alicex is not alice, so this push is dropped even
        // though @alice follows.
        assertEquals(null, push("[Cats] bobby: @alicex @alice look", toRoom));
        assertEquals(null, push("[Cats] bobby: nobody here", toRoom));
        // Matching the name ignores case, so @ALICE counts.
        assertNotNull(push("[Cats] bobby: @ALICE look", toRoom));

        Intent toConversationScreen = push("bobby: see this", toConversation);
        // Opening the conversation's screen makes it the current private room, whose pushes are
        // then dropped, while a room mention still shows.
        Robolectric.buildActivity(ConversationsActivity.class, toConversationScreen).setup();
        waitFor(() -> BanterCache.getInstance().getCurrentPrivateRoom() != null);
        assertEquals(null, push("bobby: still there?", toConversation));
        assertNotNull(push("[Cats] bobby: @alice hello", toRoom));
        bob.close();
    }

    @Test
    public void mentionsAndMessagesInOtherConversationsShowBannersThatOpenThem() throws Exception {
        setUpChats();
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("selectedFragment", 1)).setup().get();
        // bob sends through the server, and the open main screen must show a banner for it.
        bob.call("account/conversations/messages.create", OtherUser.map("conversation_id", conversation, "content_type", "message", "content", "psst"));
        TextView banner = banner(main, "New message from bobby");
        banner.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertOpens(ConversationsActivity.class, opened);
        assertEquals(conversation, opened.getIntExtra("extra_room_id", -1));

        push("[Cats] bobby: hey @alice", OtherUser.map("topic_id", room.getTopic().getId(), "room_id", room.getRoomId()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the first banner fades
        banner(main, "bobby mentioned you in Cats").performClick();
        opened = shadowOf(main).getNextStartedActivity();
        assertOpens(ChatRoomsActivity.class, opened);
        assertEquals(room.getTopic().getId(), opened.getIntExtra("extra_topic_id", -1));
        bob.close();
    }

    @Test
    public void aMentionInAConversationNotInTheCacheShowsNoBanner() throws Exception {
        signUp("alice", "secret1");
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("selectedFragment", 1)).setup().get();
        // Id 999 has no conversation in the cache, so no banner may appear.
        BusProvider.getBus().post(new NewMentionEvent(999, NewMentionEvent.RoomType.PrivateRoom, "bobby"));
        assertEquals(0, banners(main).getChildCount());
    }

    @Test
    public void bannersFollowTheConversationsNotificationSetting() throws Exception {
        setUpChats();
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("selectedFragment", 1)).setup().get();
        RoomInfo chat = BanterCache.getInstance().getConversationFromId(conversation);
        // With mentions only, a plain message adds no banner; the wait on the stream message makes
        // sure the message did arrive before that is checked.
        chat.setNotifications(RoomInfo.NotificationType.mentions);
        bob.call("account/conversations/messages.create", OtherUser.map("conversation_id", conversation, "content_type", "message", "content", "psst"));
        waitFor(() -> BanterCache.getInstance().getStreamMessages().size() == 1);
        assertEquals(0, banners(main).getChildCount());
        push("bobby: hey @alice", OtherUser.map("conversation_id", conversation));
        banner(main, "bobby mentioned you in ");

        // After three seconds the banner has gone, so the next empty check really tests the off
        // setting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, banners(main).getChildCount());
        chat.setNotifications(RoomInfo.NotificationType.off);
        push("bobby: again @alice", OtherUser.map("conversation_id", conversation));
        assertEquals(0, banners(main).getChildCount());
        bob.close();
    }

    /** Puts the app's process in the background, where notifications get their icon and text. */
    static void inBackground() {
        Context app = RuntimeEnvironment.getApplication();
        // Pid 1 with cached importance is what marks the app's process as being in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Signs up alice, gives her a conversation with bobby and joins her to the room Cats. */
    private void setUpChats() throws Exception {
        me = signUp("alice", "secret1");
        bob = new OtherUser(server.getWsUrl(), "bobby");
        conversation = ConversationsTest.conv(bob, me.getId());
        waitFor(() -> BanterCache.getInstance().getConversationFromId(conversation) != null);
        final Topic[] topic = {createTopic("Cats", false)};
        // The join is asynchronous; onResult keeps the first room, and onFail leaves room null, so
        // the wait below does not succeed.
        new TopicsJoinRequest(topic[0].getId(), new TopicsJoinRequest.Response() {
            public void onResult(List<ChatRoomInfo> rooms) {
                room = rooms.get(0);
            }

            public void onFail(String message) {
            }
        }).execute();
        waitFor(() -> room != null);
    }

    /**
     * Hands a GCM message to the app as the system does, through the receiver to the service, and
     * gives what the notification it shows opens, or null when it shows none.
     */
    private Intent push(String message, Map<String, Object> data) {
        // Clearing first means any active notification afterwards comes from this push, which is
        // what the return value relies on.
        nm.cancelAll();
        // the sender holds the permission the receiver asks of GCM
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The category must be the app's package, and the payload is one JSON string holding the
        // message text and its data map.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", new Gson().toJson(OtherUser.map("message", message, "data", data))), null);
        // Idling runs the receiver, which only starts the service; the test then builds that
        // service from the captured intent and runs its command.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Service service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
        // The service stops itself once it has handled the message, so this marks the end of its
        // work.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the push showed nothing, otherwise the intent saved in the notification's
        // content PendingIntent.
        return nm.getActiveNotifications().length == 0 ? null : shadowOf(notification().contentIntent).getSavedIntent();
    }

    private Notification notification() {
        // Used right after push, which cleared every earlier notification first.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static ViewGroup banners(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner container is taken to be the second-to-last child of the content frame, so
        // the test depends on that layout order.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 2);
    }

    private static TextView banner(Activity activity, String text) {
        final TextView[] found = new TextView[1];
        waitFor(() -> {
            ViewGroup banners = banners(activity);
            for (int i = 0; i < banners.getChildCount(); i++) {
                View v = banners.getChildAt(i);
                // Matches by prefix, and the last matching child wins when several do.
                if (((TextView) v).getText().toString().startsWith(text)) {
                    found[0] = (TextView) v;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Gives replies that might still come a moment to arrive. */
    private static void settle() throws InterruptedException {
        // About half a second in all: twenty checks that pass at once, with 25 ms sleeps between
        // them.
        for (int i = 0; i < 20; i++) {
            waitFor(() -> true);
            Thread.sleep(25);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
