/*
 * Drives a second chat account over its own WAMP connection, built on jawamp's Client with a
 * java_websocket socket as transport. The constructor opens the socket and waits up to five
 * seconds for a session. It then creates the account with the password "password", signs in, keeps
 * the token and account id, and subscribes to "user:<id>" so that pushed events collect in events.
 * call() wraps each request with the token and unwraps the result's data. upload() combines two
 * calls with an HTTP PUT.
 */
package me.banter.android;

import com.github.fenvavan.jawamp.CallError;
import com.github.fenvavan.jawamp.Client;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Another user of the chat on a connection of its own, for the jobs that need two: it signs up,
 * calls procedures as the app does and keeps the events pushed to its user channel.
 */
public class OtherUser extends Client {
    /**
     * Forwards open, message and close events to Client, and sendMessage writes outgoing frames
     * through it.
     */
    private final WebSocketClient mWs;
    /**
     * Null until the session is created, so the account.create and session.create requests carry a
     * null token.
     */
    private String mToken;
    public int id;
    public final String username;
    /**
     * Synchronized because events are added from the subscription callback while a test thread may
     * read the list.
     */
    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    public OtherUser(String wsUrl, String username) throws Exception {
        super(Executors.newSingleThreadExecutor());
        this.username = username;
        mWs = new WebSocketClient(new URI(wsUrl)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                OtherUser.this.onOpen();
            }

            @Override
            public void onMessage(String message) {
                OtherUser.this.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                OtherUser.this.onClose();
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // Returns once the socket is open, but WAMP still needs its welcome message before a
        // session id exists.
        mWs.connectBlocking();
        long end = System.currentTimeMillis() + 5000;
        // Polls every 5 ms for up to five seconds. If no session id arrives, the loop just ends
        // and the calls below are tried anyway.
        while (getSessionID() == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        call("account.create", map("username", username, "password", "password"));
        Map<String, Object> session = call("account/session.create", map("username", username, "password", "password"));
        mToken = (String) session.get("token");
        id = ((Number) ((Map<?, ?>) session.get("account")).get("id")).intValue();
        subscribe("user:" + id, new Subscriber() {
            @Override
            public void onEvent(String topicUri, JsonElement event) {
                events.add(new Gson().fromJson(event, Map.class));
            }
        });
    }

    @Override
    protected void sendMessage(String message) {
        mWs.send(message);
    }

    /** Calls a procedure as the app's API does and gives the result's data; errors throw. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String procedure, Object data) throws Exception {
        Map<String, Object> request = map("token", mToken, "data", data);
        try {
            JsonElement result = call(procedure, new JsonElement[] {new Gson().toJsonTree(request)}).get(30, TimeUnit.SECONDS).getPayload();
            Object value = new Gson().fromJson(result, Map.class).get("data");
            // Map data is returned as it is; any other data, such as the array from
            // account/friends.find, comes back under "list". That is why the tests read
            // call(...).get("list").
            return value instanceof Map ? (Map<String, Object>) value : map("list", value);
        } catch (ExecutionException e) {
            // A failed call is turned into an AssertionError carrying the server's error
            // description. A timeout after 30 seconds is not caught and passes up as it is.
            throw new AssertionError(((CallError) e.getCause()).getErrorDesc());
        }
    }

    /**
     * Takes alternating keys and values, so map("a", 1, "b", 2) gives {a=1, b=2} and map() gives
     * an empty map. An odd count fails on the last key's missing value, and every key must be a
     * String.
     */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public void close() {
        mWs.close();
    }

    /** Uploads bytes as the app's Upload does and gives the file's address. */
    public String upload(String mime, byte[] bytes) throws Exception {
        // upload.create gives the id and the upload_url that the raw bytes are PUT to.
        Map<String, Object> u = call("upload.create", map("mime_type", mime));
        java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL((String) u.get("upload_url")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(bytes);
        // Reading the response code makes the PUT complete before the upload is marked completed;
        // the code itself is not checked.
        put.getResponseCode();
        return (String) call("upload.update", map("id", u.get("id"), "status", "completed")).get("access_url");
    }
}
