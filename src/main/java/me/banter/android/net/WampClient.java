/*
 * Connects a WAMP client to a server over a WebSocket and runs remote calls on it synchronously.
 * connect builds a WampWs whose socket events are posted to the calling thread's Handler, where
 * the base client processes them. The session handler's onOpen fires only once a message has given
 * the client a session ID, not when the socket opens. call serializes the arguments with Gson and
 * blocks on the result future. It then reads the payload with Jackson into the requested type and
 * reports either that value or a parsed error code and message.
 */
package me.banter.android.net;

import android.os.Build;
import android.os.Handler;

import com.github.fenvavan.jawamp.CallError;
import com.github.fenvavan.jawamp.CallResult;
import com.github.fenvavan.jawamp.Client;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.codehaus.jackson.map.ObjectMapper;
import org.java_websocket.WebSocketImpl;

public class WampClient extends Client {
    /**
     * Set only by connect, and close and isConnected both dereference it, so connect must run
     * first.
     */
    private WampWs mWs;
    private ObjectMapper jacksonMapper = new ObjectMapper();

    public WampClient(ExecutorService threadpool) {
        super(threadpool);
    }

    public void connect(URI uri, final SessionHandler handler) {
        // Binds to the Looper of the thread calling connect, so that thread needs one; every
        // socket callback is replayed there in order.
        final Handler connectThread = new Handler();
        try {
            WebSocketImpl.DEBUG = false;
            final WampClient client = this;
            mWs = new WampWs(uri, new WampWs.Handler() {
                // Records whether handler.onOpen has already been sent for the current session; it
                // is reset on close so a later session announces itself again.
                private boolean mInitialized = false;                

                @Override
                public void onOpen() {
                    connectThread.post(new Runnable() {
                        public void run() {
                            client.onOpen();
                        }
                    });
                }

                @Override
                public void onMessage(final String message) {
                    connectThread.post(new Runnable() {
                        public void run() {
                            client.onMessage(message);
                            // Runs after the base client has handled the message, so the session
                            // ID check sees any ID that message set; the flag makes this fire once
                            // per session.
                            if (!mInitialized && client.getSessionID() != null) {
                                mInitialized = true;
                                handler.onOpen();
                            }
                        }
                    });
                }

                @Override
                public void onClose(final int code, final String reason) {
                    connectThread.post(new Runnable() {
                        public void run() {
                            mInitialized = false;
                            client.onClose();
                            handler.onClose(code, reason);
                        }
                    });
                }
            });
            if (uri.getScheme().startsWith("wss")) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers, trust managers and random source select the platform
                // defaults.
                sslContext.init(null, null, null);
                SSLSocketFactory factory = sslContext.getSocketFactory();
                // The certificate must also name the URI's host, which the socket checks as HTTPS
                // does; the platform has this check from Android 7.0 on.
                SSLSocket socket = (SSLSocket) factory.createSocket();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    SSLParameters sslParameters = socket.getSSLParameters();
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    socket.setSSLParameters(sslParameters);
                }
                // The unconnected TLS socket is handed to the WebSocket library, which uses it
                // instead of a plain socket.
                mWs.setSocket(socket);
            }
            mWs.connect();
        } catch (Exception e) {
            // Any setup failure, such as TLS being unavailable, is reported as a close with code
            // -1 and the exception message, the same code WampWs uses for socket errors.
            handler.onClose(-1, e.getMessage());
        }
    }
    
    public void close() {
        mWs.close();
    }

    public boolean isConnected() {
        return mWs.isOpen();
    }

    /**
     * Blocks the caller on future.get() until the call completes; each argument becomes one Gson
     * JSON tree, so the server receives arguments in the given order.
     */
    public void call(String procUri, Class<?> resultType, CallHandler resultHandler, Object... arguments) {
        Gson gson = new Gson();
        JsonElement[] args = new JsonElement[arguments.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = gson.toJsonTree(arguments[i]);
        }
        Future<CallResult> future = call(procUri, args);
        try {
            CallResult result = future.get();
            // The payload's string form is parsed into resultType, so Map.class yields a map of a
            // JSON object; a parse failure falls to the generic catch below.
            Object obj = jacksonMapper.readValue(result.getPayload().toString(), resultType);
            resultHandler.onResult(obj);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Fallbacks used when the failure is not a CallError or carries no error description.
            String desc = "Error desc";
            String details = e.getMessage();
            if (cause instanceof CallError) {
                CallError callError = (CallError) e.getCause();
                try {
                    if (callError.getErrorDesc() != null) {
                        // Expects a description shaped like {"error": {"code": ..., "message":
                        // ...}}; the code becomes desc and the message becomes details.
                        Map<String, Map> apiErrorWrapper = jacksonMapper.readValue(callError.getErrorDesc(), Map.class);
                        Map<String, String> apiError = apiErrorWrapper.get("error");
                        desc = apiError.get("code");
                        details = apiError.get("message");
                    }
                } catch (Exception parseError) {
                    // Any parse problem, including a missing "error" key, replaces desc but leaves
                    // details as whatever was set before the failure.
                    desc = "local_json_parse_error";
                }
            }
            resultHandler.onError(desc, details);
        } catch (Exception e) {
            // Interruption and result parsing failures report the exception message as desc and an
            // empty string as details.
            resultHandler.onError(e.getMessage(), "");
        }
    }

    @Override
    protected void sendMessage(String message) throws IOException {
        // Outgoing WAMP frames from the base client are sent as WebSocket text.
        mWs.send(message);
    }

    public static interface SessionHandler {
        public void onOpen();
        public void onClose(int code, String reason);
    }

    public static interface CallHandler {
        public void onResult(Object obj);
        public void onError(String error, String description);
    }
}
