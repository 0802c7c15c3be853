/*
 * Drives the room screens end to end under Robolectric against the server inherited from
 * AppTestCase, while a second connected account, bob, creates rooms, joins them and posts messages
 * through direct server calls. The signed-in user acts only through activities. Small helpers read
 * each main-screen tab's fragment and topic list from the static
 * ChatRoomsFiltersAdapter.sFragments, render a ListView into a string, and open a room and wait
 * until it has loaded. Server answers arrive asynchronously, so checks poll with waitFor, and
 * several tests read BanterCache and SharedPreferences to see what the app stored.
 */
package me.banter.android;

import static me.banter.android.OtherUser.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.fenvavan.jawamp.CallHandler;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.banter.android.activities.ChatRoomsActivity;
import me.banter.android.activities.MainActivity;
import me.banter.android.activities.TopicSearchActivity;
import me.banter.android.adapters.ChatRoomsFiltersAdapter;
import me.banter.android.fragments.TopicsListFragment;
import me.banter.android.models.BanterCache;
import me.banter.android.models.RoomInfo;
import me.banter.android.models.Topic;
import me.banter.android.models.User;
import me.banter.android.net.API;
import me.banter.android.net.CreateSessionRequest;
import me.banter.android.net.TopicsFindAllRequest;
import me.banter.android.net.TopicsFindChildrenRequest;
import me.banter.android.net.TopicsFindFeaturedRequest;
import me.banter.android.net.TopicsFindNewUserRequest;
import me.banter.android.net.TopicsFindRelatedRequest;
import me.banter.android.net.TopicsFindRequest;
import me.banter.android.net.TopicsFindSearchRequest;
import me.banter.android.util.LocationUtil;

/** Browsing, searching, favouriting and making rooms, opening them by link, and location. */
public class RoomsTest extends AppTestCase {
    /**
     * Second account set by people(); it stays null in tests that never call people(), which
     * closeBob checks for.
     */
    private OtherUser bob;

    @Before
    public void touchMode() {
        // Runs before each test, so every activity the test builds starts in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void closeBob() {
        // Closes bob's connection after each test, and skips this when the test made no second
        // user.
        if (bob != null) {
            bob.close();
        }
    }

    /** Alice uses the app; bob makes the rooms. */
    private void people(String... rooms) throws Exception {
        // The app's user signs up first, then bob connects to the same WebSocket URL and creates
        // each named room in the given order.
        signUp("alice", "secret1");
        bob = new OtherUser(server.getWsUrl(), "bobby");
        for (String room : rooms) {
            bob.call("topic.create", map("name", room));
        }
    }

    /**
     * Reads the fragment the filters adapter keeps for tab i; callers treat null as a tab not
     * created yet.
     */
    private static TopicsListFragment page(int i) {
        return (TopicsListFragment) ChatRoomsFiltersAdapter.sFragments.get(i);
    }

    private static List<Topic> tab(int i) {
        // Gives null until both the fragment and its adapter exist, so waitFor conditions can poll
        // this before a tab has loaded.
        return page(i) == null || page(i).getAdapter() == null ? null : page(i).getAdapter().getTopics();
    }

    private static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(R.id.rooms_list);
    }

    /** The rooms a list shows, with "|" for each header. */
    private static String shown(ListView list) {
        ListAdapter a = list.getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // A Topic adds its name and a space, any other non-null item adds "| ", and a null
            // item adds nothing; trim drops the last space. For the items header, cats, dogs the
            // result is "| cats dogs".
            s.append(o instanceof Topic ? ((Topic) o).getName() + " " : o != null ? "| " : "");
        }
        return s.toString().trim();
    }

    private static int indexOf(List<Topic> topics, String name) {
        for (int i = 0; i < topics.size(); i++) {
            if (topics.get(i).getName().equals(name)) {
                return i;
            }
        }
        // A missing name fails the test, with the name as the message, rather than returning -1.
        throw new AssertionError(name);
    }

    /**
     * Takes longitude first, then latitude, the same [lng, lat] order as the position arrays sent
     * to and read from the server.
     */
    private static Location fix(double lng, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lng);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static ShadowLocationManager gps() {
        // Shadow of the application's LocationManager, through which tests set a last known fix or
        // push a new fix to listeners.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Starts the room the intent names and waits until it shows the room's name. */
    private static ActivityController<ChatRoomsActivity> room(Intent intent, String name) {
        // setup() runs create, start and resume; the wait then holds until the activity has
        // resolved the intent to a topic and shown its name as the title.
        ActivityController<ChatRoomsActivity> c = Robolectric.buildActivity(ChatRoomsActivity.class, intent).setup();
        waitFor(() -> name.equals(c.get().getActionBar().getTitle()));
        return c;
    }

    /** Taps the named room in a tab and waits until its room is joined. */
    private static ActivityController<ChatRoomsActivity> tap(MainActivity main, int tab, String name) {
        int i = indexOf(tab(tab), name);
        // Clicks list position i + 1 rather than i, because the list places one item before the
        // topics.
        list(page(tab)).performItemClick(null, i + 1, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started intent, so the test checks that it carries the
        // tapped topic's id and then launches it itself.
        assertEquals(tab(tab).get(i).getId(), open.getIntExtra(ChatRoomsActivity.EXTRA_TOPIC_ID, 0));
        ActivityController<ChatRoomsActivity> c = room(open, name);
        // The cache holding a chat room for the topic shows the room was joined, not just opened.
        waitFor(() -> BanterCache.getInstance().getChatRoomFromTopicId(tab(tab).get(i).getId()) != null);
        return c;
    }

    private static String toast() {
        // Null when no toast has been shown since the last ShadowToast.reset(), so waits can tell
        // a new toast from none.
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    /** Records the data of each call of a procedure the stand-in answers from now on. */
    private List<JsonElement> record(String procedure) throws Exception {
        // Wraps the current handler in the map from procedures(): the wrapper stores the "data"
        // field of the first argument and then delegates, so the app still gets the usual answer.
        // Call it before the app makes the call. The list is synchronized because the handler may
        // add to it while the test reads it.
        Map<String, CallHandler> handlers = procedures();
        CallHandler real = handlers.get(procedure);
        List<JsonElement> calls = Collections.synchronizedList(new ArrayList<JsonElement>());
        handlers.put(procedure, (url, args, conn) -> {
            calls.add(args.get(0).getAsJsonObject().get("data"));
            return real.invoke(url, args, conn);
        });
        return calls;
    }

    @Test
    public void mainScreenTabsListRoomsAndATapOpensOne() throws Exception {
        people("cats");
        // Puts a room near the fix set next, so it is the only room the Nearby tab lists.
        bob.call("topic.create", map("name", "park", "position", Arrays.asList(13.4, 52.5)));
        // Set before the activity starts so the Nearby tab can use the last known fix at once.
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(13.41, 52.51));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] titles = {"Hot", "New", "Nearby", "My"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) main.getActionBar().getTabAt(i).getCustomView().findViewById(R.id.title)).getText());
        }
        // The first three tabs load asynchronously; the My tab is not checked in this test.
        waitFor(() -> tab(0) != null && tab(1) != null && tab(2) != null);
        // New lists rooms newest first: park was created after cats, and both come before new
        // users.
        assertEquals("park cats new users", shown(list(page(1))));
        // Hot holds all three rooms in no fixed order, so only the count is checked.
        assertEquals(3, tab(0).size());
        assertEquals("park", shown(list(page(2))));

        main.getActionBar().setSelectedNavigationItem(1);
        // Selecting the action bar tab also moves the ViewPager to that page.
        assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        tap(main, 1, "park");
    }

    @Test
    public void favouritesAndHistoryStayUnderMyAcrossARestart() throws Exception {
        people("cats", "dogs", "emus");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Four topics: the three created rooms plus new users.
        waitFor(() -> tab(0) != null && tab(0).size() == 4);

        // the star of a room's cell, then the star of a room's menu
        int cats = indexOf(tab(0), "cats");
        // Builds the cats cell through the adapter and clicks its star, which favourites the room
        // from the list.
        page(0).getAdapter().getView(cats, null, list(page(0))).findViewById(R.id.favorite_button).performClick();
        main.pause();
        ActivityController<ChatRoomsActivity> dogs = tap(main.get(), 0, "dogs");
        shadowOf(dogs.get()).clickMenuItem(R.id.action_favorite);
        dogs.pause().stop().destroy();
        // The pause gives dogs and emus distinct viewing times, so their order in history is
        // defined.
        Thread.sleep(5);
        tap(main.get(), 0, "emus").pause().stop().destroy();
        main.resume();
        // The My tab shows a header, the favourites cats and dogs, another header, then history
        // with emus, viewed last, before dogs.
        String my = "| cats dogs | emus dogs";
        waitFor(() -> my.equals(shown(list(page(3)))));
        assertEquals(2, BanterCache.getInstance().getFavoriteTopics().size());

        // Simulates a restart: main is destroyed, the API connection is closed, statics are reset
        // and the endpoints are switched. The wait below then shows favourites and history coming
        // back into the new cache.
        main.pause().stop().destroy();
        API.getInstance().getConnection().close();
        resetStatics();
        BanterApplication.getInstance().switchServerEndpoints();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> BanterCache.getInstance().getFavoriteTopics().size() == 2 && page(3) != null && my.equals(shown(list(page(3)))));
    }

    @Test
    public void searchListsMatchingRoomsAndOffersToCreateOne() throws Exception {
        people("cats", "catfish", "dogs");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search_rooms);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicSearchActivity.class.getName(), search.getComponent().getClassName());

        // The menu item's intent only names the search screen, so the test adds the search action
        // and the query before starting it.
        search.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cat");
        TopicSearchActivity activity = Robolectric.buildActivity(TopicSearchActivity.class, search).setup().get();
        ListView list = activity.getListView();
        // Three items: the two matching rooms and a last row whose item is null, which shown()
        // skips; that row offers to create a room.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("catfish cats", shown(list));
        // Position 1 is the second result, cats.
        list.performItemClick(null, 1, 0);
        assertEquals(((Topic) list.getItemAtPosition(1)).getId(),
                shadowOf(activity).getNextStartedActivity().getIntExtra(ChatRoomsActivity.EXTRA_TOPIC_ID, 0));

        // Clicking the create row, position 2, opens the create-room dialog with a name field.
        list.getAdapter().getView(2, null, list).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etCreateRoomName));
    }

    /** Fills in the create-room dialog of the rooms tab and waits for the room or the refusal. */
    private Intent create(MainActivity main, String name, boolean prot, boolean location) {
        shadowOf(main).clickMenuItem(R.id.action_create_room);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Idles the main looper so the dialog is fully shown before its fields are filled in.
        ShadowLooper.idleMainLooper();
        ((EditText) dialog.findViewById(R.id.etCreateRoomName)).setText(name);
        ((Switch) dialog.findViewById(R.id.IsProtectedRoom)).setChecked(prot);
        if (location) {
            dialog.findViewById(R.id.IsLocationRoom).performClick();
        }
        // Cleared so that only a toast from this attempt ends the wait.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ends on either a refusal toast or a started room; the return is null when only a toast
        // appeared.
        waitFor(() -> toast() != null || shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> found(String name) throws Exception {
        // Takes the first result of bob's server-side search and fails if there is none.
        return ((List<Map<String, Object>>) bob.call("topic.find", map("query", name)).get("list")).get(0);
    }

    @Test
    public void createdRoomsAreMadeFavouritedAndOpened() throws Exception {
        people();
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(13.4, 52.5));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // An empty name starts no room and shows the room-creation error toast.
        assertEquals(null, create(main, "", false, false));
        assertEquals(main.getString(R.string.room_create_error_message), toast());

        // Each pair is a room name and whether the protected switch is turned on.
        for (String[] room : new String[][] {{"open talk", "false"}, {"hush", "true"}}) {
            Intent open = create(main, room[0], Boolean.parseBoolean(room[1]), false);
            Map<String, Object> made = found(room[0]);
            assertEquals(Boolean.parseBoolean(room[1]), made.get("protected"));
            int id = ((Number) made.get("id")).intValue();
            assertEquals(id, open.getIntExtra(ChatRoomsActivity.EXTRA_TOPIC_ID, 0));
            // Creating a room also favourites it in the cache, so two favourites exist after the
            // loop.
            assertTrue(BanterCache.getInstance().getCachedTopic(id).isFavorited());
            room(open, room[0]);
        }
        assertEquals(2, BanterCache.getInstance().getFavoriteTopics().size());

        // A location room is placed at the device's fix, so a local search at that position lists
        // it first.
        assertNotNull(create(main, "the square", false, true));
        List<?> near = (List<?>) bob.call("topic/local.find", map("position", Arrays.asList(13.4, 52.5))).get("list");
        assertEquals("the square", ((Map<?, ?>) near.get(0)).get("name"));
    }

    @Test
    public void linksOpenRoomsByNameAndInvitesGiveMembership() throws Exception {
        people("big cats", "small dogs");
        // bob makes a protected room and reads its invite code, joins big cats, and posts a
        // message there holding the product link of small dogs.
        int secret = ((Number) bob.call("topic.create", map("name", "secret", "protected", true)).get("id")).intValue();
        String code = (String) bob.call("topic/protected_invite.find", map("topic_id", secret)).get("invite_code");
        Map<String, Object> cats = bob.call("topic/room/members.create", map("topic_ids", Arrays.asList(found("big cats").get("id"))));
        Object roomId = ((Map<?, ?>) ((List<?>) cats.get("list")).get(0)).get("room_id");
        bob.call("topic/room/messages.create", map("room_id", roomId, "content_type", "message",
                "content", "see " + found("small dogs").get("product_url")));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://banter.me/chat/big-cats"));
        // The package manager resolves the app's web room links to ChatRoomsActivity.
        assertEquals(ChatRoomsActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ChatRoomsActivity room = room(view, "big cats").get();

        // the room link in bob's message
        TextView[] message = new TextView[1];
        // Searches the room's whole view tree for the message containing the small dogs link; the
        // one-element array lets the lambda hand the found view out.
        waitFor(() -> (message[0] = find(room.getWindow().getDecorView(), "chatroom.example/r/small-dogs")) != null);
        Spanned text = (Spanned) message[0].getText();
        // Clicking the first clickable span in the message starts the linked room.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message[0]);
        room(shadowOf(room).getNextStartedActivity(), "small dogs");

        // A link to an unknown room name shows a toast instead of opening a room.
        Robolectric.buildActivity(ChatRoomsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://banter.me/r/no-such-room"))).setup();
        waitFor(() -> "Room doesn't exist".equals(toast()));

        ChatRoomsActivity invited = Robolectric.buildActivity(ChatRoomsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://banter.me/invite/" + code))).setup().get();
        // Following the invite link accepts the invite, names the room in a toast, starts the room
        // and leaves the user joined to it.
        waitFor(() -> "Accepted invite for chat: secret".equals(toast()));
        room(shadowOf(invited).getNextStartedActivity(), "secret");
        waitFor(() -> BanterCache.getInstance().getChatRoomFromTopicId(secret) != null);
        assertEquals(RoomInfo.MemberState.joined, BanterCache.getInstance().getChatRoomFromTopicId(secret).getMemberState());
    }

    private static TextView find(View v, String text) {
        // Depth-first search that checks a view before its children and returns the first TextView
        // whose text contains the string, or null.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void nearbyWaitsForALocationAndTheSessionGetsIt() throws Exception {
        people();
        bob.call("topic.create", map("name", "park", "position", Arrays.asList(13.4, 52.5)));
        // Recorded before the main screen starts, so any location update the app sends is
        // captured.
        List<JsonElement> updates = record("account/location.update");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        View[] unavailable = new View[1];
        // With no fix yet, the Nearby page's flipper shows a view offering the location settings.
        waitFor(() -> page(2) != null && page(2).getView() != null
                && (unavailable[0] = find(((ViewFlipper) page(2).getView()).getCurrentView(), "Location settings")) != null);
        unavailable[0].performClick();
        // Clicking that view opens the system location settings, and nothing has been sent to the
        // server yet.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(0, updates.size());

        // A new fix both fills the Nearby tab and sends one account/location.update whose position
        // is [lng, lat].
        gps().simulateLocation(fix(13.41, 52.51));
        waitFor(() -> tab(2) != null && tab(2).size() == 1 && updates.size() == 1);
        assertEquals("park", shown(list(page(2))));
        assertEquals("[13.41,52.51]", updates.get(0).getAsJsonObject().get("position").toString());
    }

    @Test
    public void twoLocationRequestsMadeWhileConnectingAreBothAnswered() throws Exception {
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(13.41, 52.51));
        List<Location> got = new ArrayList<Location>();
        LocationUtil.RequestLocationResponse response = new LocationUtil.RequestLocationResponse() {
            @Override
            public void onLocationReady(Location location) {
                got.add(location);
            }

            @Override
            public void onLocationUnavailable() {
            }
        };
        // Both requests are made back to back; the wait fails unless each one gets its own
        // callback.
        LocationUtil.requestLocation(response);
        LocationUtil.requestLocation(response);
        waitFor(() -> got.size() == 2);
    }

    /**
     * Executes the request and waits until the response arrives; an error fails the test from the
     * callback, and the first answer is returned.
     */
    private List<Topic> run(TopicsFindRequest request) {
        List<List<Topic>> result = new ArrayList<List<Topic>>();
        request.setResponse(new TopicsFindRequest.Response() {
            @Override
            public void onTopicsReady(List<Topic> topics) {
                result.add(topics);
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        request.execute();
        waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    private static String names(List<Topic> topics) {
        // Each name is followed by ";", so an empty list gives "".
        StringBuilder s = new StringBuilder();
        for (Topic t : topics) {
            s.append(t.getName()).append(';');
        }
        return s.toString();
    }

    @Test
    public void otherTopicListsAnswerFromTheServersData() throws Exception {
        people("cats", "dogs", "emus");
        List<Topic> all = run(new TopicsFindAllRequest());
        // The all-topics list follows creation order, with new users last.
        assertEquals("cats;dogs;emus;new users;", names(all));
        int cats = all.get(0).getId();
        // bob joins cats and dogs, which makes both featured and related to each other.
        bob.call("topic/room/members.create", map("topic_ids", Arrays.asList(cats, all.get(1).getId())));
        assertEquals("cats;dogs;", names(run(new TopicsFindFeaturedRequest())));
        // Related to cats gives dogs, the other room bob is in.
        assertEquals("dogs;", names(run(new TopicsFindRelatedRequest(cats, null))));
        assertEquals("", names(run(new TopicsFindChildrenRequest(cats))));
        assertEquals("new users;", names(run(new TopicsFindNewUserRequest(null))));
    }

    @Test
    public void savedRoomsAreKeptUnderTheirUsersKeys() throws Exception {
        people("cats", "dogs");
        BanterApplication app = BanterApplication.getInstance();
        SharedPreferences prefs = app.getPrefs();
        int alice = app.getUserId();
        Topic cats = run(new TopicsFindSearchRequest("cats")).get(0);
        cats.setIsFavorite(true);
        // Preference keys end with the user id: topic id + "favorite" + user, topic id + "name" +
        // user, and PREF_JOINED_TOPICS + user holding the joined topic ids.
        waitFor(() -> prefs.getBoolean(cats.getId() + "favorite" + alice, false));
        assertEquals("" + cats.getId(), prefs.getString(BanterCache.PREF_JOINED_TOPICS + alice, null));
        assertEquals("cats", prefs.getString(cats.getId() + "name" + alice, null));

        // After logout and a sign-up as carol, her favourites live under her own id, and alice's
        // entry is left as it was.
        app.logout();
        waitFor(() -> app.getUserId() == -1);
        int carol = signUp("carol", "secret1").getId();
        run(new TopicsFindSearchRequest("dogs")).get(0).setIsFavorite(true);
        waitFor(() -> prefs.getString(BanterCache.PREF_JOINED_TOPICS + carol, null) != null);
        assertEquals("dogs;", names(BanterCache.getInstance().getFavoriteTopics()));
        assertEquals("" + cats.getId(), prefs.getString(BanterCache.PREF_JOINED_TOPICS + alice, null));

        app.logout();
        waitFor(() -> app.getUserId() == -1);
        // Signing in as alice again through a session request reloads her favourites from her
        // keys, so only cats comes back.
        new CreateSessionRequest("alice", "secret1", new CreateSessionRequest.Response() {
            @Override
            public void onSuccess(User user) {
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        }).execute();
        waitFor(() -> BanterCache.getInstance().getFavoriteTopics().size() == 1);
        assertEquals("cats;", names(BanterCache.getInstance().getFavoriteTopics()));
    }

    @Test
    public void historyKeepsTheFifteenRoomsViewedLastNewestFirst() throws Exception {
        people();
        // Creates sixteen rooms, room10 to room25.
        for (int i = 10; i < 26; i++) {
            bob.call("topic.create", map("name", "room" + i));
        }
        List<Topic> rooms = run(new TopicsFindAllRequest()).subList(1, 17);
        // Views each room with 2 ms between views, then views the second room again. History keeps
        // fifteen rooms, newest first, so the room viewed again moves to the front and the oldest
        // view drops out.
        for (Topic room : rooms) {
            BanterCache.getInstance().setCurrentTopic(room);
            Thread.sleep(2);
        }
        BanterCache.getInstance().setCurrentTopic(rooms.get(1));
        assertEquals("room11;room25;room24;room23;room22;room21;room20;room19;room18;room17;room16;room15;room14;room13;room12;",
                names(BanterCache.getInstance().getHistoryTopics()));
    }

    @Test
    public void linksAreReadByHostAndPath() throws Exception {
        people("big cats");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The http and https links on the app's host with /r, /chat and /invite resolve to
        // ChatRoomsActivity, and a link on another host resolves to nothing; the link itself is
        // the assertion message.
        for (String link : new String[] {"http://banter.me/r/a", "https://banter.me/chat/a", "https://banter.me/invite/a", "https://example.com/r/a"}) {
            ResolveInfo info = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0);
            assertEquals(link, link.contains("example") ? null : ChatRoomsActivity.class.getName(), info == null ? null : info.activityInfo.name);
        }
        // A www host, plain http and a mixed-case room slug still open big cats.
        room(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.banter.me/r/Big-Cats")), "big cats");
        // The app's own scheme opens the room by its /chat path as well.
        room(new Intent(Intent.ACTION_VIEW, Uri.parse("banter://open/chat/big-cats")), "big cats");
        ShadowToast.reset();
        // Started directly, a link on a foreign host opens no room and gives the missing-room
        // toast.
        Robolectric.buildActivity(ChatRoomsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/r/big-cats"))).setup();
        waitFor(() -> "Room doesn't exist".equals(toast()));
    }
}
