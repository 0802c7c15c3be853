package me.banter.android;

import static org.junit.Assert.fail;

import android.os.Looper;

import com.github.fenvavan.jawamp.CallError;
import com.github.fenvavan.jawamp.CallHandler;
import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import me.banter.android.models.BanterCache;
import me.banter.android.models.Topic;
import me.banter.android.models.User;
import me.banter.android.net.API;
import me.banter.android.net.BusProvider;
import me.banter.android.net.CreateSessionRequest;
import me.banter.android.net.CreateUserRequest;
import me.banter.android.net.TopicCreateRequest;
import me.banter.server.StandInServer;

/**
 * Runs the app against a stand-in server started for each test on free ports, with the app's
 * server setting pointing at it. The app keeps singletons in statics, which outlive a test in
 * Robolectric's shared class loader, so they are reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        resetStatics();
        server = new StandInServer("127.0.0.1", 0, 0);
        server.start();
        BanterApplication.getInstance().getPrefs().edit()
                .putString(API.ENDPOINT_KEY, server.getWsUrl())
                .putString(API.ROOM_ADMIN_ENDPOINT_KEY, server.getRoomAdminUrl())
                .putString(API.WEB_URL_PREFIX_ENDPOINT_KEY, server.getWebUrlPrefix())
                .commit();
        BanterApplication.getInstance().switchServerEndpoints();
        waitFor(() -> API.getInstance().getConnection().getSessionID() != null);
    }

    @After
    public void stopServer() throws Exception {
        API.getInstance().getConnection().close();
        server.stop();
    }

    /** The application's onCreate reads Prefs before a test's @Before, so its static goes after each test. */
    @After
    public void resetPrefs() throws Exception {
        setStatic(me.banter.android.util.Prefs.class, "sPrefs", null);
    }

    /** Runs the main looper until the condition holds, failing after thirty seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs up through the app's own request, as the wizard does, and waits for the session. */
    protected User signUp(String username, String password) {
        final User[] user = new User[1];
        new CreateUserRequest(username, password, new CreateSessionRequest.Response() {
            @Override
            public void onSuccess(User u) {
                user[0] = u;
            }

            @Override
            public void onError(String error) {
                fail(error);
            }
        }).execute();
        waitFor(() -> user[0] != null);
        return user[0];
    }

    /** Creates a room through the app's own request, as the create-room dialog does. */
    protected static Topic createTopic(String name, boolean isProtected) {
        final Topic[] made = new Topic[1];
        new TopicCreateRequest(name, isProtected, null, new TopicCreateRequest.Response() {
            public void onTopicCreated(Topic topic) {
                made[0] = topic;
            }

            public void onFail(String error) {
                fail(error);
            }
        }).execute();
        waitFor(() -> made[0] != null);
        return made[0];
    }

    /** The stand-in's handlers by procedure name, to change how it answers. */
    @SuppressWarnings("unchecked")
    protected Map<String, CallHandler> procedures() throws Exception {
        Field f = StandInServer.class.getDeclaredField("procs");
        f.setAccessible(true);
        Object procs = f.get(server);
        Field h = procs.getClass().getDeclaredField("handlers");
        h.setAccessible(true);
        return (Map<String, CallHandler>) h.get(procs);
    }

    /** Makes the stand-in answer every later call of a procedure with a server error. */
    protected void failing(String procedure) throws Exception {
        procedures().put(procedure, (url, args, conn) -> {
            throw new CallError("error#internal", "{\"error\":{\"code\":\"internal\",\"message\":\"Server error\"}}");
        });
    }

    protected static void resetStatics() throws Exception {
        Bus bus = BusProvider.getBus();
        for (String name : new String[] {"handlersByType", "producersByType"}) {
            Field f = Bus.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(bus)).clear();
        }
        setStatic(BanterCache.class, "sInstance", null);
        setStatic(me.banter.android.util.Prefs.class, "sPrefs", null);
        setStatic(me.banter.android.util.VolleyUtil.class, "sInstance", null);
        setStatic(me.banter.android.ui.ViewUtil.class, "context", BanterApplication.getInstance());
        java.lang.reflect.Constructor<?> c = me.banter.android.ui.ViewFactory.class.getDeclaredConstructor();
        c.setAccessible(true);
        setStatic(me.banter.android.ui.ViewFactory.class, "sInstance", c.newInstance());
        // the rooms tab's shared lists and the location requester's queue and client
        ((java.util.List<?>) getStatic(me.banter.android.adapters.ChatRoomsFiltersAdapter.class, "sListAdapters")).clear();
        me.banter.android.adapters.ChatRoomsFiltersAdapter.sFragments.clear();
        ((java.util.List<?>) getStatic(me.banter.android.util.LocationUtil.class, "sRequestLocationResponses")).clear();
        setStatic(me.banter.android.util.LocationUtil.class, "sGoogleApiClient", null);
    }

    protected static Object getStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
