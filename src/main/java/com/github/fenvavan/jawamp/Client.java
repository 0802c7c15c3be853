/*
 * WAMP v1 client over any text transport: the subclass sends frames, and feeds the frames it
 * receives to onMessage. Calls complete their futures on CALLRESULT or CALLERROR; events go to the
 * subscriber of their topic on the thread that delivers the frame.
 */
package com.github.fenvavan.jawamp;

import com.github.fenvavan.jawamp.message.MessageType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

public abstract class Client {
    public interface Subscriber {
        void onEvent(String topicUri, JsonElement event);
    }

    private final ExecutorService threadpool;
    /**
     * Maps a call ID to the future of its CALL. call adds the entry, and it leaves again through a
     * CALLRESULT, a CALLERROR, a failed send or onClose. Each path calls remove and acts only when
     * it gets a future back, so only the first of them completes the future.
     */
    private final Map<String, CompletableFuture<CallResult>> pendingCalls = new ConcurrentHashMap<String, CompletableFuture<CallResult>>();
    private final Map<String, Subscriber> subscribers = new ConcurrentHashMap<String, Subscriber>();
    /**
     * The counter is never reset, so a client's call IDs stay distinct across sessions; the first
     * call gets 1.
     */
    private final AtomicLong callCounter = new AtomicLong();
    /**
     * volatile, so a session ID written by onMessage is seen by threads calling call. It is null
     * from onOpen or onClose until the next WELCOME.
     */
    private volatile String sessionID;

    /** Frames go out on the pool, one after another in the order they were asked for. */
    public Client(ExecutorService threadpool) {
        this.threadpool = threadpool;
    }

    /**
     * Runs on a pool thread. An exception fails the future when the frame is a CALL; for a
     * SUBSCRIBE it is dropped.
     */
    protected abstract void sendMessage(String message) throws IOException;

    public String getSessionID() {
        return sessionID;
    }

    /** The transport is open; the session starts with the server's WELCOME. */
    public void onOpen() {
        sessionID = null;
    }

    /** The transport is gone: calls still waiting fail as not sent, so that callers may send them again. */
    public void onClose() {
        sessionID = null;
        for (String callID : pendingCalls.keySet()) {
            CompletableFuture<CallResult> future = pendingCalls.remove(callID);
            if (future != null) {
                future.completeExceptionally(new WebsocketNotConnectedException());
            }
        }
    }

    public void onMessage(String message) {
        // Any message that is not a JSON array, or whose first element is not a number, throws out
        // of onMessage to the caller.
        JsonArray frame = JsonParser.parseString(message).getAsJsonArray();
        int typeId = frame.get(0).getAsInt();
        // The type number is the MessageType ordinal, the same index that frames are built with
        // through ordinal(); unknown numbers are ignored.
        if (typeId < 0 || typeId >= MessageType.values().length) {
            return;
        }
        switch (MessageType.values()[typeId]) {
            case WELCOME:
                sessionID = frame.get(1).getAsString();
                break;
            case CALLRESULT: {
                // A CALLRESULT is [type, callID, result]. An ID that is no longer pending, because
                // it already failed or was cleared by onClose, is ignored.
                CompletableFuture<CallResult> future = pendingCalls.remove(frame.get(1).getAsString());
                if (future != null) {
                    future.complete(new CallResult(frame.get(2)));
                }
                break;
            }
            case CALLERROR: {
                CompletableFuture<CallResult> future = pendingCalls.remove(frame.get(1).getAsString());
                if (future != null) {
                    // The description is optional: a frame with only three elements, or a JSON
                    // null in fourth place, gives a CallError with a null description.
                    String desc = frame.size() > 3 && !frame.get(3).isJsonNull() ? frame.get(3).getAsString() : null;
                    future.completeExceptionally(new CallError(frame.get(2).getAsString(), desc));
                }
                break;
            }
            // An EVENT is [type, topic, payload]. Events for topics with no subscriber are
            // dropped, and onMessage returns only after onEvent does.
            case EVENT: {
                String topicUri = frame.get(1).getAsString();
                Subscriber subscriber = subscribers.get(topicUri);
                if (subscriber != null) {
                    subscriber.onEvent(topicUri, frame.get(2));
                }
                break;
            }
            default:
                break;
        }
    }

    public Future<CallResult> call(String procUri, JsonElement... args) {
        // The ID is the session ID, a dot and the counter: the third call in session "abc" gets
        // "abc.3". Before WELCOME the ID begins with "null.".
        final String callID = sessionID + "." + callCounter.incrementAndGet();
        final CompletableFuture<CallResult> future = new CompletableFuture<CallResult>();
        // The future is registered before the frame is handed to the pool, so a reply that comes
        // back at once still finds it.
        pendingCalls.put(callID, future);
        JsonArray frame = new JsonArray();
        frame.add(MessageType.CALL.ordinal());
        frame.add(callID);
        frame.add(procUri);
        for (JsonElement arg : args) {
            frame.add(arg);
        }
        send(frame, future, callID);
        return future;
    }

    public void subscribe(String topicUri, Subscriber subscriber) {
        // A later subscribe to the same topic replaces the earlier subscriber. onClose does not
        // clear entries, so they stay across reconnects.
        subscribers.put(topicUri, subscriber);
        JsonArray frame = new JsonArray();
        frame.add(MessageType.SUBSCRIBE.ordinal());
        frame.add(new JsonPrimitive(topicUri));
        // No future is passed, so a failure to send the SUBSCRIBE is not reported.
        send(frame, null, null);
    }

    private void send(final JsonArray frame, final CompletableFuture<CallResult> future, final String callID) {
        final String text = frame.toString();
        threadpool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sendMessage(text);
                } catch (Exception e) {
                    if (future != null) {
                        // The entry is removed as the future fails, so a failed call does not stay
                        // in pendingCalls.
                        pendingCalls.remove(callID);
                        future.completeExceptionally(e);
                    }
                }
            }
        });
    }
}
