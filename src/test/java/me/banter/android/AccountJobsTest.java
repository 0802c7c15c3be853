/*
 * Drives account flows end to end against the server held in the server field. The flows are
 * sign-up through the wizard's single field and its validation alerts, log-in, log-out, deletion,
 * choosing another server, and reconnecting after the server drops. The helpers act on the screens
 * as a user would, then poll with waitFor, because results arrive asynchronously from the app's
 * request threads and the server. alert() remembers the last dialog it read, so calls must follow
 * the order in which alerts appear. restartServer replaces the server field, so a test reads
 * server again after calling it.
 */
package me.banter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.fenvavan.jawamp.CallHandler;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.java_websocket.client.WebSocketClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.banter.android.activities.LoginActivity;
import me.banter.android.activities.MainActivity;
import me.banter.android.activities.WizardActivity;
import me.banter.android.events.RejoiningRoomsCompleteEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.models.User;
import me.banter.android.net.API;
import me.banter.android.net.AccountDeleteRequest;
import me.banter.android.net.AccountExternalFindEmailRequest;
import me.banter.android.net.BusProvider;
import me.banter.android.net.CreateAccountExternalWithEmailRequest;
import me.banter.android.net.CreateSessionRequest;
import me.banter.android.net.WampClient;
import me.banter.server.StandInServer;

public class AccountJobsTest extends AppTestCase {
    /**
     * Last alert read by alert(). It starts null, so the first call waits for any alert to appear.
     */
    private AlertDialog shown;

    /** Waits until the last activity started is of the given class, and takes its intent. */
    private static Intent opens(Class<?> cls) {
        // Only the head of the started-activity queue is checked, so if an activity of another
        // class was queued first, this keeps waiting. Taking the intent afterwards removes it, so
        // the next call looks at a later start.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName().equals(cls.getName()));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The message of the next alert shown (progress dialogs aside). */
    private String alert() {
        // Waits for a dialog that differs from the one read last and is not a progress dialog.
        // This way the same message is not read twice, and a spinner shown during a request is
        // skipped.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        shown = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(shown).getMessage().toString();
    }

    /** Types into the wizard's one field and presses Continue. */
    private static void enter(Activity wizard, String value) {
        ((EditText) wizard.findViewById(R.id.tvLogin)).setText(value);
        wizard.findViewById(R.id.btnContinue).performClick();
    }

    private static void waitForHint(Activity wizard, int hint) {
        // The wizard reuses tvLogin for every step and marks the step by its hint. Matching the
        // hint is how a test knows the previous entry was accepted.
        waitFor(() -> wizard.getString(hint).equals(((EditText) wizard.findViewById(R.id.tvLogin)).getHint().toString()));
    }

    private static boolean joined() {
        // True once the cache lists at least one joined room; a null list counts as not joined.
        return BanterCache.getInstance().getJoinedRooms() != null && !BanterCache.getInstance().getJoinedRooms().isEmpty();
    }

    /** Fills the wizard's steps with the name, a password twice and an email, as a user would. */
    private static void fillWizard(Activity wizard, String username) {
        enter(wizard, username);
        // The name step is awaited because it involves a server check. The password, its
        // confirmation and the email are then entered without waiting between them.
        waitForHint(wizard, R.string.welcome_password_pick_hint);
        for (String value : new String[] {"secret1", "secret1", username + "@example.com"}) {
            enter(wizard, value);
        }
    }

    /** Signs up in the wizard with an email, as a user would, until the main screen opens. */
    private static void wizardSignUp(String username) {
        // setup takes the activity through create, start and resume before the fields are filled.
        // The join is awaited separately because it can finish after MainActivity opens.
        fillWizard(Robolectric.buildActivity(WizardActivity.class).setup().get(), username);
        opens(MainActivity.class);
        waitFor(AccountJobsTest::joined);
    }

    private static String session(String username, String password) {
        // A one-element array lets the anonymous callback hand back its result: "ok" on success or
        // the server's error text, either of which ends the wait.
        final String[] out = new String[1];
        new CreateSessionRequest(username, password, new CreateSessionRequest.Response() {
            @Override
            public void onSuccess(User u) {
                out[0] = "ok";
            }

            @Override
            public void onError(String e) {
                out[0] = e;
            }
        }).execute();
        waitFor(() -> out[0] != null);
        return out[0];
    }

    private static boolean known(OtherUser other, String username) throws Exception {
        // An AssertionError from the lookup is read as the name being unknown. Any other exception
        // reaches the caller.
        try {
            other.call("account/username.find", OtherUser.map("username", username));
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static MainActivity main(Intent intent) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup runs the activity to resumed; a null intent starts MainActivity with no extras.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static int banner(Activity a) {
        // Returns the visibility constant of the connection-lost banner, which tests compare with
        // View.GONE or View.VISIBLE.
        return a.findViewById(R.id.connection_lost_layout).getVisibility();
    }

    /** Advances the clock while waiting, for the app's delayed reconnects. */
    private static void advanceUntil(Callable<Boolean> condition) {
        waitFor(() -> {
            // Each poll first runs 100 ms of the main looper's clock. This lets delayed reconnect
            // work posted to the main thread come due while the test waits.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    private void dropServer() throws Exception {
        // Waits until the API sees the drop, then sleeps briefly and runs pending main-looper
        // tasks. This lets the app's reaction to the close be processed before the test checks the
        // banner.
        server.stop();
        waitFor(() -> !API.getInstance().isConnected());
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    /** Starts the server again on its WebSocket port, keeping its data, as a restarted server would. */
    private void restartServer() throws Exception {
        StandInServer old = server;
        // Reuses the old WebSocket port so the app's existing address reaches the new server.
        server = new StandInServer("127.0.0.1", URI.create(old.getWsUrl()).getPort(), 0);
        for (String name : new String[] {"store", "procs"}) {
            Field f = StandInServer.class.getDeclaredField(name);
            f.setAccessible(true);
            // Assigns the very same store and procs objects to the new server, not copies. State
            // and procedure handlers from before the drop therefore stay in effect, including any
            // a test replaced.
            f.set(server, f.get(old));
        }
        server.start();
    }

    /**
     * Without a stored user, the wizard stays open on its welcome field with a dialog showing.
     * Once a user exists, a new wizard opens MainActivity and finishes itself.
     */
    @Test
    public void launchShowsSplashAndWelcomeWithoutUserAndMainWithOne() {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(wizard.findViewById(R.id.tvLogin));
        assertFalse(wizard.isFinishing());

        signUp("alice", "secret1");
        wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        Intent intent = opens(MainActivity.class);
        assertTrue(wizard.isFinishing());
        assertFalse(main(intent).isFinishing());
    }

    @Test
    public void tappingTheTermsLinkOnTheWelcomeScreenOpensTheTermsPage() {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        TextView disclaimer = (TextView) wizard.findViewById(R.id.txtDisclaimer);
        Spanned text = (Spanned) disclaimer.getText();
        // The link is found by the offset of its text, so the span lookup depends on the
        // disclaimer wording "terms of use".
        int at = text.toString().indexOf("terms of use");
        // The legacy graphics mode measures no real text, so the tap goes straight to the link under it.
        text.getSpans(at, at, ClickableSpan.class)[0].onClick(disclaimer);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://chatservice.example/terms", view.getDataString());
    }

    /**
     * Walks the wizard through each rejection before a successful sign-up, then checks the account
     * from another user and the app's cache.
     */
    @Test
    public void signUpInTheWizardMakesTheAccountJoinsNewUsersAndOpensMain() throws Exception {
        // Making bob first takes the name "bobby", which the wizard's second attempt runs into.
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // Three characters are refused for length, while the five of "alice" pass.
        enter(wizard, "abc");
        assertEquals(wizard.getString(R.string.welcome_username_length_error), alert());
        enter(wizard, "bobby");
        assertEquals(wizard.getString(R.string.welcome_username_taken), alert());
        enter(wizard, "alice");
        waitForHint(wizard, R.string.welcome_password_pick_hint);
        enter(wizard, "secret1");
        enter(wizard, "secret2");
        assertEquals(wizard.getString(R.string.welcome_passwords_dont_match), alert());
        // After the mismatch alert the wizard asks for the password pair again, hence two more
        // entries before the email.
        enter(wizard, "secret1");
        enter(wizard, "secret1");
        enter(wizard, "alice@example.com");
        opens(MainActivity.class);

        assertEquals("alice", BanterApplication.getInstance().getUserName());
        assertTrue(known(bob, "alice"));
        // Sign-up also favourites the "new users" topic and joins its room. The join is awaited
        // because it completes after MainActivity opens.
        assertEquals("new users", BanterCache.getInstance().getFavoriteTopics().get(0).getName());
        waitFor(AccountJobsTest::joined);
        assertEquals("new users", BanterCache.getInstance().getJoinedRooms().iterator().next().getRoomName());
        final String[] email = new String[1];
        // Reads back the email stored on the account. onError leaves the slot null, so on failure
        // the wait below does not end.
        new AccountExternalFindEmailRequest(new AccountExternalFindEmailRequest.Response() {
            @Override
            public void onSuccess(String e) {
                email[0] = e;
            }

            @Override
            public void onError() {
            }
        }).execute();
        waitFor(() -> email[0] != null);
        assertEquals("alice@example.com", email[0]);
        bob.close();
    }

    @Test
    public void signUpOpensMainWhenTheNewUsersSearchFails() throws Exception {
        // Sign-up must still reach MainActivity when topic.find is set to fail.
        failing("topic.find");
        fillWizard(Robolectric.buildActivity(WizardActivity.class).setup().get(), "alice");
        opens(MainActivity.class);
    }

    @Test
    public void wizardClosedWhileTheNewUsersSearchRunsFinishesSignUpQuietly() throws Exception {
        Map<String, CallHandler> procedures = procedures();
        CallHandler real = procedures.get("topic.find");
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        // Wraps the real topic.find handler so the server thread blocks, for at most 30 seconds,
        // until the test releases it. asked signals that the call has arrived.
        procedures.put("topic.find", (url, args, conn) -> {
            asked.countDown();
            try {
                answer.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            return real.invoke(url, args, conn);
        });
        ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class).setup();
        fillWizard(controller.get(), "alice");
        waitFor(() -> asked.getCount() == 0);
        // The wizard is destroyed while the search is in flight. Releasing it afterwards checks
        // that sign-up still joins the room with no activity left.
        controller.pause().stop().destroy();
        answer.countDown();
        waitFor(AccountJobsTest::joined);
    }

    @Test
    public void wizardRulesAndAServerRefusalAtCreation() throws Exception {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // Sixty-five characters are refused for length, and a hyphen is refused as invalid.
        char[] longName = new char[65];
        Arrays.fill(longName, 'a');
        enter(wizard, new String(longName));
        assertEquals(wizard.getString(R.string.welcome_username_length_error), alert());
        enter(wizard, "ab-cd");
        assertEquals(wizard.getString(R.string.welcome_username_invalid), alert());
        enter(wizard, "carol");
        waitForHint(wizard, R.string.welcome_password_pick_hint);
        // A three-character password is refused as too short; the email must also have a valid
        // form.
        enter(wizard, "abc");
        assertEquals(wizard.getString(R.string.welcome_password_short), alert());
        enter(wizard, "secret1");
        enter(wizard, "secret1");
        enter(wizard, "not an email");
        assertEquals(wizard.getString(R.string.email_invalid_title), alert());

        // The name is taken between the check and the creation: the server refuses it.
        new OtherUser(server.getWsUrl(), "carol").close();
        // Skipping the email sends the creation request, which the server now refuses. The wizard
        // shows the error as a toast, goes back to the username step, and stays without a user (id
        // -1).
        wizard.findViewById(R.id.btnSkip).performClick();
        waitFor(() -> "Unknown error".equals(ShadowToast.getTextOfLatestToast()));
        waitForHint(wizard, R.string.welcome_username_pick_hint);
        assertEquals(-1, BanterApplication.getInstance().getUserId());
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void logInAfterARestartOpensMainAndRejoinsAndWrongPasswordShowsTheError() throws Exception {
        wizardSignUp("alice");
        BanterApplication.getInstance().clearLastUser();
        // The app starts afresh.
        API.getInstance().getConnection().close();
        Field cache = BanterCache.class.getDeclaredField("sInstance");
        cache.setAccessible(true);
        // Nulling BanterCache.sInstance means the next getInstance starts from an empty cache.
        // joined() at the end therefore shows the rooms were rejoined from the server.
        cache.set(null, null);
        BanterApplication.getInstance().switchServerEndpoints();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        wizard.findViewById(R.id.btnLogin).performClick();
        Intent login = opens(LoginActivity.class);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) activity.findViewById(R.id.editUsername)).setText("alice");
        ((EditText) activity.findViewById(R.id.editPassword)).setText("wrong");
        activity.findViewById(R.id.btnLogin).performClick();
        // The server's error text appears verbatim as the alert message, and the login screen
        // stays open for another try.
        assertEquals("unauthorized", alert());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.editPassword)).setText("secret1");
        activity.findViewById(R.id.btnLogin).performClick();
        opens(MainActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Robolectric does not pass the result between separately built activities, so it is fed
        // to the wizard by hand; that result is what makes the wizard finish.
        shadowOf(wizard).receiveResult(login, Activity.RESULT_OK, null);
        assertTrue(wizard.isFinishing());
        waitFor(AccountJobsTest::joined);
    }

    @Test
    public void logOutDeletesTheSessionAndShowsTheWizard() {
        signUp("alice", "secret1");
        MainActivity main = main(null);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_logout));
        Intent wizard = opens(WizardActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(-1, BanterApplication.getInstance().getUserId());
        assertFalse(Robolectric.buildActivity(WizardActivity.class, wizard).setup().get().isFinishing());
        // The old token no longer works on the server.
        final String[] error = new String[1];
        // Any call that needs the session would do. This one must fail with "unauthorized" now
        // that the session is deleted.
        new CreateAccountExternalWithEmailRequest("a@example.com", "secret1",
                new CreateAccountExternalWithEmailRequest.Response() {
            @Override
            public void onSuccess() {
                error[0] = "none";
            }

            @Override
            public void onError(String e) {
                error[0] = e;
            }
        }).execute();
        waitFor(() -> error[0] != null);
        assertEquals("unauthorized", error[0]);
    }

    @Test
    public void stayConnectedShowsTheBannerWhileAwayAndRejoinsOnReconnect() throws Exception {
        wizardSignUp("alice");
        // The room joined at sign-up is kept so the test can check that it receives messages after
        // the reconnect.
        ChatRoomInfo room = BanterCache.getInstance().getJoinedRooms().iterator().next();
        MainActivity main = main(null);
        assertEquals(View.GONE, banner(main));

        dropServer();
        advanceUntil(() -> banner(main) == View.VISIBLE);
        final boolean[] rejoined = new boolean[1];
        // Registers before the restart so the rejoin event cannot be missed.
        BusProvider.getBus().register(new Object() {
            @Subscribe
            public void on(RejoiningRoomsCompleteEvent event) {
                rejoined[0] = true;
            }
        });
        restartServer();
        advanceUntil(() -> banner(main) == View.GONE && rejoined[0]);

        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        // Bob joins the room's topic and posts. The room's unread flag turning on shows the app is
        // subscribed to the room again after rejoining.
        bob.call("topic/room/members.create", OtherUser.map("topic_ids", Arrays.asList(room.getTopic().getId())));
        bob.call("topic/room/messages.create", OtherUser.map("room_id", room.getRoomId(), "content", "hi", "content_type", "message"));
        waitFor(() -> room.getHasNewUnreadMessages());
        bob.close();
    }

    @Test
    public void reconnectBackoffIsQuietAtFirstAndStartsOverAfterReconnecting() throws Exception {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // Counts request workers before any drop, so the test can later check that the dropped
        // connections' workers ended.
        long workers = requestWorkers();
        dropServer();
        // Right after a drop the banner stays hidden; it only appears once the advancing clock has
        // passed the first quiet retries.
        assertEquals(View.GONE, banner(wizard));
        advanceUntil(() -> banner(wizard) == View.VISIBLE);
        restartServer();
        advanceUntil(() -> banner(wizard) == View.GONE);
        // A later drop starts the backoff over: quiet again at first.
        dropServer();
        assertEquals(View.GONE, banner(wizard));
        restartServer();
        advanceUntil(() -> API.getInstance().isConnected());
        // the dropped connections' request workers stopped; one serves the new connection
        waitFor(() -> requestWorkers() == workers);
    }

    /** The API's request worker threads alive in this run, of this test's API and earlier ones. */
    private static long requestWorkers() {
        // Matches threads by the class name of API's nested ExecutionThread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals(API.class.getName() + "$ExecutionThread")).count();
    }

    @Test
    public void aSecureConnectionChecksThatTheCertificateNamesTheServer() throws Exception {
        WampClient client = new WampClient(Executors.newSingleThreadExecutor());
        // The test only inspects the TLS socket connect sets up, reaching it through the client's
        // private mWs and the WebSocket's private socket field. With "HTTPS" endpoint
        // identification, the handshake requires the certificate to name the host.
        client.connect(URI.create("wss://localhost:1/"), new WampClient.SessionHandler() {
            public void onOpen() {
            }

            public void onClose(int code, String reason) {
            }
        });
        Field ws = WampClient.class.getDeclaredField("mWs");
        Field socket = WebSocketClient.class.getDeclaredField("socket");
        ws.setAccessible(true);
        socket.setAccessible(true);
        SSLSocket tls = (SSLSocket) socket.get(ws.get(client));
        assertEquals("HTTPS", tls.getSSLParameters().getEndpointIdentificationAlgorithm());
    }

    @Test
    public void choosingAServerInTheWizardMenuReconnectsThere() throws Exception {
        // A second server on a port chosen by the system is registered as "second" so the wizard's
        // server menu lists it. The finally block removes it so later tests do not see it.
        StandInServer second = new StandInServer("127.0.0.1", 0, 0);
        second.start();
        API.ENDPOINTS.put("second", new API.Endpoint(second.getWsUrl(), second.getRoomAdminUrl(), second.getWebUrlPrefix()));
        try {
            WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
            shadowOf(wizard).clickMenuItem(R.id.action_server);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Picks the menu entry by the position of its label in the dialog's list.
            shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf("second"));
            assertFalse(dialog.isShowing());
            // A session id appears once the app has connected to the chosen server.
            waitFor(() -> API.getInstance().getConnection().getSessionID() != null);
            assertEquals(second.getRoomAdminUrl(), API.getInstance().getRoomAdminUrl());
            signUp("carol", "secret1");
            OtherUser bob = new OtherUser(second.getWsUrl(), "bobby");
            // Bob, on the second server, finding carol shows the sign-up went there.
            assertTrue(known(bob, "carol"));
            bob.close();
        } finally {
            API.ENDPOINTS.remove("second");
            second.stop();
        }
    }

    @Test
    public void deletedAccountIsGone() throws Exception {
        signUp("alice", "secret1");
        new AccountDeleteRequest().execute();
        OtherUser bob = new OtherUser(server.getWsUrl(), "bobby");
        // The lookup is retried until it fails, in case the deletion has not completed yet.
        // Logging in with the old password is then refused.
        waitFor(() -> !known(bob, "alice"));
        assertEquals("unauthorized", session("alice", "secret1"));
        bob.close();
    }
}
