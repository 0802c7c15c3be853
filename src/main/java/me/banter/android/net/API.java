/*
 * Keeps one shared client connection to the chat server's websocket RPC service and sends queued
 * requests through it. The private constructor reads the endpoints from preferences, builds the
 * device info and starts connecting. When the socket opens, the session handler subscribes to the
 * user channel, rejoins saved topics, posts a connected event and starts an ExecutionThread that
 * drains the priority queue. Each queued request is timestamped, dropped after five minutes,
 * throttled to ten calls per rolling second, and sent by apiCall, which wraps its params with the
 * token and device info. An abnormal close stops that thread and schedules a reconnect with
 * doubling backoff.
 */
package me.banter.android.net;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import org.java_websocket.framing.CloseFrame;

import me.banter.android.BanterApplication;
import me.banter.android.Configuration;
import me.banter.android.events.ConnectionStatusChangedEvent;
import me.banter.android.events.RejoiningRoomsCompleteEvent;
import me.banter.android.events.RejoiningRoomsEvent;
import me.banter.android.events.RoomsJoinedEvent;
import me.banter.android.events.RoomsJoinedFailedEvent;
import me.banter.android.models.BanterCache;
import me.banter.android.models.ChatRoomInfo;
import me.banter.android.util.Util;

public class API {

    /**
     * Each Endpoint bundles the websocket RPC URI, the room-admin base URL and the web prefix; the
     * ws or wss scheme decides plain or TLS socket.
     */
    public static final Endpoint LOCAL_ENDPOINT = new Endpoint(
            "ws://10.10.10.10:3000/",
            "http://10.10.10.10:6000",
            "http://10.10.10.10:10001/");

    /**
     * Web prefixes end in a slash because getForgotPasswordUrl appends its path straight onto the
     * prefix.
     */
    private static final String WEB_PREFIX_PRODUCTION = "https://chatservice.example/";
    private static final String WEB_PREFIX_LOCAL = "http://10.10.10.10:10001/";
    private static final String WEB_PREFIX_DEV = "http://dev-web.chatservice.example/";
    private static final String WEB_PREFIX_STAGING = "https://staging-web.chatservice.example/";

    public static final Endpoint DEV_ENDPOINT = new Endpoint(
            "ws://dev.chatservice.example/",
            "http://room-moderator-dev.chatservice.example",
            "http://dev-web.chatservice.example/");

    public static final Endpoint STAGING_ENDPOINT = new Endpoint(
            "wss://staging.chatservice.example:443/v1/",
            "https://room-moderator-staging.chatservice.example",
            "https://staging-web.chatservice.example/");

    public static final Endpoint PRODUCTION_ENDPOINT = new Endpoint(
            "wss://api.chatservice.example:443/v1/",
            "https://room-moderator.chatservice.example",
            WEB_PREFIX_PRODUCTION);

    /**
     * Preference key for the saved web prefix; the constructor reads it and falls back to
     * Configuration.API_ENDPOINT.
     */
    public static final String WEB_URL_PREFIX_ENDPOINT_KEY = "WEB_URL_PREFIX_ENDPOINT_KEY";

    /**
     * Keyed by CharSequence, but HashMap matches keys by equals and hashCode, so lookups must pass
     * a String; a StringBuilder holding "dev" would not match.
     */
    public static final HashMap<CharSequence, Endpoint> ENDPOINTS;
    static {
        ENDPOINTS = new HashMap<CharSequence, Endpoint>();
        ENDPOINTS.put("local", LOCAL_ENDPOINT);
        ENDPOINTS.put("dev", DEV_ENDPOINT);
        ENDPOINTS.put("staging", STAGING_ENDPOINT);
        ENDPOINTS.put("production", PRODUCTION_ENDPOINT);
    }

    /**
     * Preference keys for the saved websocket URI and room-admin URL; the constructor reads them
     * and falls back to Configuration.API_ENDPOINT.
     */
    public static final String ENDPOINT_KEY = "API_ENDPOINT";
    public static final String ROOM_ADMIN_ENDPOINT_KEY = "ROOM_ADMIN_ENDPOINT";

    /**
     * Built in a static initializer, so the first use of the class opens a connection. The
     * constructor calls new Handler(), which needs a Looper on the current thread, so the class
     * must first load on a looper thread.
     */
    private static API sApi;

    static {
        sApi = new API();
    }

    public static class Endpoint {
        public final String api;
        public final String roomAdmin;
        public final String webUrlPrefix;
        public Endpoint(String api, String roomAdmin, String webUrlPrefix) {
            this.api = api;
            this.roomAdmin = roomAdmin;
            this.webUrlPrefix = webUrlPrefix;
        }
    }

    private WampClient mClient;
    private URI wsuri;
    private String mToken;
    private String roomAdminUrl;
    private String webUrlPrefix;
    private BanterCache mBanterCache;

    private PriorityBlockingQueue<Request> mRequestQueue;
    private ExecutionThread mThread;
    /**
     * Loop flag for ExecutionThread: onOpen sets it to true and an abnormal close sets it to
     * false.
     */
    private boolean mDoRun;

    /**
     * Sent as "device" with every call made by apiCall.
     */
    private Map<String, String> mDeviceInfo;

    private final String TAG = "BanterAPI";

    /**
     * Stops connect() from starting a second attempt; only onOpen clears it.
     */
    private boolean mIsConnecting = false;
    /**
     * Lets only one delayed reconnect be pending: onClose clears it when it schedules a retry, and
     * the retry sets it again.
     */
    private boolean mIsAttemptingToConnect;

    /**
     * Backoff runs 500, 1000, 2000, 4000, 8000 ms, then stays at the 10000 ms cap.
     */
    private static final int RECONNECT_DELAY_INITIAL = 500;
    private static final int RECONNECT_BACKOFF_MULTIPLIER = 2;
    private static final int RECONNECT_BACKOFF_USER_ERROR_THRESHOLD = 3;
    private static final int RECONNECT_DELAY_MAX = 10000;

    private int mReconnectDelay = RECONNECT_DELAY_INITIAL;

    /**
     * Builds and connects a fresh instance and replaces the singleton; code that kept the old
     * reference keeps using that one.
     */
    public static API reconnect(){
        sApi = new API();
        return sApi;
    }

    private API() {
        // The endpoints saved by the server menu win over Configuration.API_ENDPOINT. If the URI is
        // malformed the fields stay null and the connect below gets a null URI.
        try {
            wsuri = new URI(getPrefs().getString(ENDPOINT_KEY, Configuration.API_ENDPOINT.api));
            roomAdminUrl = getPrefs().getString(ROOM_ADMIN_ENDPOINT_KEY, Configuration.API_ENDPOINT.roomAdmin);
            webUrlPrefix = getPrefs().getString(WEB_URL_PREFIX_ENDPOINT_KEY, Configuration.API_ENDPOINT.webUrlPrefix);
        } catch (URISyntaxException e) {
        }
        // The cache, client, queue and device info must exist before connect(), because the
        // session callbacks use them.
        mBanterCache = BanterCache.getInstance();
        mClient = new WampClient(Executors.newSingleThreadExecutor());
        mRequestQueue = new PriorityBlockingQueue<Request>();
        mDeviceInfo = new HashMap<String, String>();
        mDeviceInfo.put("model", Util.getDeviceName());
        mDeviceInfo.put("os", Build.VERSION.RELEASE);
        mDeviceInfo.put("app", Util.getAppVersionName());
        mDeviceInfo.put("id", Util.getMacString());

        // Set before the first connect so that the first abnormal close schedules a retry.
        mIsAttemptingToConnect = true;
        connect();

        // Posted to this thread's looper, so loadSavedTopics runs only after the constructor has
        // returned and sApi has been assigned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mBanterCache.loadSavedTopics();
            }
        });
    }

    public void disconnect() {
        mClient.close();
        mBanterCache.onDisconnect();

    }

    public boolean isConnected() {
        return mClient.isConnected();
    }

    /**
     * Does nothing while an attempt is in flight. After a failed attempt mIsConnecting stays true
     * until a later onOpen, so retries come only from onClose, which calls mClient.connect
     * directly.
     */
    public void connect() {
        if (!mIsConnecting) {
            mIsConnecting = true;
            mClient.connect(wsuri, new WampClient.SessionHandler() {
                @Override public void onOpen() {
                    // A successful open resets the backoff, so the next outage starts again at 500
                    // ms.
                    mReconnectDelay = RECONNECT_DELAY_INITIAL;
                    subUserChannel();

                    joinPreviouslyJoinedRooms();
                    BusProvider.getBus().post(new ConnectionStatusChangedEvent(true));
                    // A new thread for each open session; onClose interrupted the previous one.
                    mThread = new ExecutionThread();
                    mDoRun = true;
                    mThread.start();
                    mIsConnecting = false;
                }

                @Override
                public void onClose(int code, String reason) {
                    // 1000 is a normal websocket close; anything else triggers a delayed reconnect
                    if (CloseFrame.NORMAL != code) {
                        // Stops the execution loop, waking it from take; onOpen starts a fresh
                        // thread when the socket comes back.
                        mDoRun = false;
                        if (mThread != null) mThread.interrupt();
                        // Only the first close after an attempt schedules a retry, and the delayed
                        // run re-arms the flag.
                        if (mIsAttemptingToConnect) {
                            mIsAttemptingToConnect = false;
                            // The retry reuses this handler, so the retried socket goes through
                            // the same onOpen and onClose logic.
                            final WampClient.SessionHandler handler = this;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mIsAttemptingToConnect = true;
                                    mClient.connect(wsuri, handler);
                                }
                            }, mReconnectDelay);

                            // The delay is doubled after this retry has been scheduled, so it
                            // applies to the next one: 500 becomes 1000, then 2000, and so on.
                            mReconnectDelay *= RECONNECT_BACKOFF_MULTIPLIER;
                            if (mReconnectDelay > RECONNECT_DELAY_MAX) {
                                mReconnectDelay = RECONNECT_DELAY_MAX;
                            }
                            // The threshold is 500 × 2³ = 4000. After three failed attempts the
                            // delay reaches 4000, so the offline event is posted on the third
                            // close and on every later one.
                            if (mReconnectDelay >= RECONNECT_DELAY_INITIAL * Math.pow(RECONNECT_BACKOFF_MULTIPLIER, RECONNECT_BACKOFF_USER_ERROR_THRESHOLD)) {
                                // show that there is a connection error
                                BusProvider.getBus().post(new ConnectionStatusChangedEvent(false));
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * The queue is a PriorityBlockingQueue with no comparator, so it orders requests by Request's
     * natural ordering. The stamp set here is the one the five-minute discard check uses.
     */
    void queueRequest(Request req) {
        req.setRequestTime(System.currentTimeMillis());
        mRequestQueue.add(req);
    }

    private class ExecutionThread extends Thread implements Runnable {
        /**
         * Allows at most RATE_LIMIT calls in any RATE_LIMIT_TIME window, plus a 100 ms margin when
         * the thread has to wait.
         */
        private static final int RATE_LIMIT_BUFFER = 100; //ms
        private static final int RATE_LIMIT_TIME = 1000; //ms
        private static final int RATE_LIMIT = 10;
        /**
         * 300000 ms.
         */
        private static final int DISCARD_REQUEST_TIME = 1000 * 60 * 5; //5 minutes
        Handler mMainThreadHandler = new Handler();
        /**
         * Send times of the last calls, oldest first. Only this thread touches the list, and it
         * never holds more than RATE_LIMIT entries.
         */
        private LinkedList<Long> callTimestamps = new LinkedList<Long>();

        public ExecutionThread() {
        }

        public void run() {
            // Checked between requests; a drop interrupts a thread blocked in take() so that it
            // sees mDoRun go false.
            while (mDoRun) {
                try {
                    // Blocks until a request arrives. An interrupt from onClose lands in the
                    // catch, and the loop then checks mDoRun again.
                    final Request req = mRequestQueue.take();

                    // The age counts from the first queueing, because a re-queued request keeps
                    // its original time.
                    if ((System.currentTimeMillis() - req.getRequestTime()) > DISCARD_REQUEST_TIME){
                        Log.d("LMT-E", "request too old, discarding");
                        continue;
                    }
                    // Once ten sends are on record, the oldest is removed. If it was 700 ms ago,
                    // the thread sleeps min(1000 − 700 + 100, 1000) = 400 ms. The addLast below
                    // brings the list back to ten entries.
                    if (callTimestamps.size() >= RATE_LIMIT) {
                        long callTimestamp = callTimestamps.removeFirst();
                        if (System.currentTimeMillis() - callTimestamp < RATE_LIMIT_TIME) {
                            long sleepTime = Math.min((RATE_LIMIT_TIME - (System.currentTimeMillis() - callTimestamp)) + RATE_LIMIT_BUFFER, RATE_LIMIT_TIME);
                            Log.d("LMT-E", "RATE LIMITING ACTIVATED, SLEEP FOR " + sleepTime + "ms");
                            sleep(sleepTime);
                        }
                    }

                    callTimestamps.addLast(System.currentTimeMillis());

                    // Callbacks are posted through mMainThreadHandler, so req.onResult and
                    // req.onError run on the looper of the thread that created this
                    // ExecutionThread, never on the socket's thread.
                    apiCall(req.getEndpoint(), req.getParams(), new WampClient.CallHandler() {
                        @Override public void onResult(final Object result) {

                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    req.onResult(result);
                                }
                            });

                        }

                        @Override public void onError(final String errorUri, final String errorDesc) {
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A send that failed because the socket was down goes back
                                    // into the queue without a new timestamp; every other error
                                    // goes to the request.
                                    if (errorDesc.equals("org.java_websocket.exceptions.WebsocketNotConnectedException")) {
                                        //re-queue request
                                        mRequestQueue.add(req);
                                    } else {
                                        req.onError(errorUri, errorDesc);
                                    }
                                }
                            });
                        }
                    });

                } catch (InterruptedException e) {
                    Log.e("LMT", "Execution thread exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    public static API getInstance() {
        return sApi;
    }

    public WampClient getConnection() {
        return mClient;
    }

    /**
     * Subscribes the shared NotificationHandler to the channel "user:" followed by the signed-in
     * user's id.
     */
    public void subUserChannel() {
        int userId = BanterApplication.getInstance().getUserId();
        if (userId > 0) {
            String masterChannel = "user:" + userId;
            mClient.subscribe(masterChannel, NotificationHandler.getInstance());
        }
        else {
            mClient.subscribe("user:", NotificationHandler.getInstance());
            Log.w("LMT", "tries to sub to user channel without user");
        }
    }

    private String createRandomUsername() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 15);
    }

    private String createRandomPassword() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 15);
    }

    private SharedPreferences getPrefs() {
        return BanterApplication.getInstance().getPrefs();
    }

    /**
     * The token is kept in memory and all three values are written to preferences. commit() writes
     * them before it returns. The user id is not kept here; subUserChannel reads it from the
     * application object.
     */
    public void setTokenAndUserId(String token, int userId, String username) {
        mToken = token;

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(BanterApplication.PREF_TOKEN, token);
        editor.putInt(BanterApplication.PREF_USER_ID, userId);
        editor.putString(BanterApplication.PREF_USERNAME, username);
        editor.commit();
    }

    public String getToken() {
        return mToken;
    }

    public String getRoomAdminUrl() {
        return roomAdminUrl;
    }

    public String getForgotPasswordUrl() {
        return webUrlPrefix + "forgot_password";
    }

    /**
     * Uses Map.class as the result type, which is what the Request subclasses cast their results
     * to.
     */
    public void apiCall(String apiString, Object data, final WampClient.CallHandler handler) {
        apiCall(apiString, data, handler, Map.class);
    }

    /**
     * Sends the envelope {token, device, data}. If the token has not been set, it is loaded from
     * the application object, and it is left out when it is still null. The wrapper lets callers
     * pass a null handler.
     */
    public void apiCall(final String apiString, Object data, final WampClient.CallHandler handler, final Class<?> clazz) {
        final Map<String, Object> req = new HashMap<String, Object>();
        if (mToken == null)
            mToken = BanterApplication.getInstance().getToken();

        if (mToken != null) {
            req.put("token", mToken);
        }
        req.put("device", mDeviceInfo);
        req.put("data", data);

        WampClient.CallHandler debugHandlerWrapper = new WampClient.CallHandler() {
            @Override public void onResult(Object result) {
                if (handler != null) {
                    handler.onResult(result);
                }
            }

            @Override public void onError(String errorURI, String errorDescription) {
                if (handler != null) {
                    handler.onError(errorURI, errorDescription);
                }
            }
        };

        mClient.call(apiString, clazz, debugHandlerWrapper, req);
    }

    /**
     * Wraps a single id into a one-element list.
     */
    public void joinTopic(Integer topicId){
        ArrayList<Integer> topicList = new ArrayList<Integer>();
        topicList.add(topicId);
        joinTopics(topicList);
    }

    /**
     * A null list does nothing. On success each room's topic is marked as viewed now, the cache is
     * updated, and RoomsJoinedEvent is posted only when at least one room came back.
     */
    private void joinTopics(List<Integer> topicIds) {
        if (topicIds != null){
            new TopicsJoinRequest(topicIds, new TopicsJoinRequest.Response() {
                @Override
                public void onResult(List<ChatRoomInfo> roomsJoined) {
                    for (ChatRoomInfo chatRoomInfo : roomsJoined){
                        chatRoomInfo.getTopic().setLastViewedTimestamp((new Date()).getTime());
                    }
                    mBanterCache.onRoomsJoined(roomsJoined);
                    if (roomsJoined.size() > 0) {
                        BusProvider.getBus().post(new RoomsJoinedEvent(roomsJoined));
                    }
                }

                @Override
                public void onFail(String str) {
                    BusProvider.getBus().post(new RoomsJoinedFailedEvent());
                }
            }).execute();
        }
    }

    public void joinPreviouslyJoinedRooms() {
        joinPreviouslyJoinedRooms(null);
    }

    /**
     * The rejoining-complete event is posted on both success and failure. The callback, when
     * given, receives the cache's full joined-room list rather than only the rooms this call
     * returned, and it is not called on failure.
     */
    public void joinPreviouslyJoinedRooms(final BanterCache.RequestJoinedRoomsResponse requestJoinedRoomsResponse) {
        BusProvider.getBus().post(new RejoiningRoomsEvent());
        mBanterCache.requestSavedTopicIdsFromPreferences(new BanterCache.GetSavedTopicIdsResponse() {
            @Override
            public void onSuccess(List<Integer> savedTopicIds) {
                new TopicsJoinRequest(savedTopicIds, new TopicsJoinRequest.Response() {
                    @Override
                    public void onResult(List<ChatRoomInfo> roomsJoined) {
                        if (requestJoinedRoomsResponse != null){
                            requestJoinedRoomsResponse.onResult(mBanterCache.getJoinedRooms());
                        }
                        BusProvider.getBus().post(new RejoiningRoomsCompleteEvent());
                    }

                    @Override
                    public void onFail(String str) {
                        BusProvider.getBus().post(new RejoiningRoomsCompleteEvent());
                    }
                }).execute();
            }
        });
    }
}
