/*
 * The server's side of one WAMP v1 connection: it greets the client, answers each CALL through
 * the CallHandler registered for its procedure, keeps the client's subscriptions and sends it the
 * EVENTs of the topics it subscribed to. The subclass sends the frames.
 */
package com.github.fenvavan.jawamp;

import com.github.fenvavan.jawamp.message.MessageType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ServerConnection {
    /**
     * Sent as the error URI of a CALLERROR when no handler is registered, with the requested
     * procedure URI as the description.
     */
    public static final String NO_SUCH_PROCEDURE = "wamp:no_such_procedure";

    private final String sessionID;
    /**
     * Used as given, not copied: handlers are looked up by exact procedure URI, and later changes
     * to the map are seen by later calls.
     */
    private final Map<String, CallHandler> handlers;
    /**
     * A set, so a second SUBSCRIBE to the same topic changes nothing, and one UNSUBSCRIBE ends the
     * subscription.
     */
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();

    protected ServerConnection(String sessionID, Map<String, CallHandler> handlers) {
        this.sessionID = sessionID;
        this.handlers = handlers;
    }

    protected abstract void send(String message);

    public String getSessionID() {
        return sessionID;
    }

    public void welcome() {
        JsonArray frame = new JsonArray();
        frame.add(MessageType.WELCOME.ordinal());
        frame.add(sessionID);
        // The frame is [type, sessionID, 1, "jawamp"]; Client stores its second element as its
        // session ID.
        frame.add(1);
        frame.add("jawamp");
        send(frame.toString());
    }

    public void onMessage(String message) {
        JsonArray frame = JsonParser.parseString(message).getAsJsonArray();
        // The type number is read as a MessageType ordinal; types other than the three below, such
        // as a WELCOME sent by a client, fall through the if chain unanswered.
        MessageType type = MessageType.values()[frame.get(0).getAsInt()];
        if (type == MessageType.SUBSCRIBE) {
            subscriptions.add(frame.get(1).getAsString());
        } else if (type == MessageType.UNSUBSCRIBE) {
            subscriptions.remove(frame.get(1).getAsString());
        } else if (type == MessageType.CALL) {
            String callID = frame.get(1).getAsString();
            String procUri = frame.get(2).getAsString();
            List<JsonElement> arguments = new ArrayList<JsonElement>();
            // Arguments start at index 3: the frame [CALL, id, proc, a, b] gives the list [a, b].
            for (int i = 3; i < frame.size(); i++) {
                arguments.add(frame.get(i));
            }
            JsonArray reply = new JsonArray();
            try {
                CallHandler handler = handlers.get(procUri);
                if (handler == null) {
                    // Thrown so that a missing handler goes down the same CALLERROR path as a
                    // handler's own error.
                    throw new CallError(NO_SUCH_PROCEDURE, procUri);
                }
                CallResult result = handler.invoke(procUri, arguments, this);
                reply.add(MessageType.CALLRESULT.ordinal());
                reply.add(callID);
                reply.add(result.getPayload());
            } catch (CallError e) {
                reply.add(MessageType.CALLERROR.ordinal());
                reply.add(callID);
                reply.add(e.getErrorUri());
                // A null description is added as a JSON null, which Client reads back as a null
                // description.
                reply.add(e.getErrorDesc());
            }
            // Exactly one reply per CALL, sent on the thread that called onMessage.
            send(reply.toString());
        }
    }

    public boolean isSubscribed(String topicUri) {
        return subscriptions.contains(topicUri);
    }

    /** Sends the event only where the client subscribed to its topic. */
    public void sendEvent(String topicUri, JsonElement event) {
        if (isSubscribed(topicUri)) {
            JsonArray frame = new JsonArray();
            frame.add(MessageType.EVENT.ordinal());
            frame.add(topicUri);
            frame.add(event);
            send(frame.toString());
        }
    }
}
