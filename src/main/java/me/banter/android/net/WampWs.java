/*
 * Adapts the java_websocket client to a small Handler interface. Open, text-message and close
 * events pass straight through, while socket errors are printed and then reported as a close with
 * code -1 and the error's message.
 */
package me.banter.android.net;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

class WampWs extends WebSocketClient {
    private Handler mHandler;

    WampWs(URI serverURI, Handler handler) {
        super(serverURI);
        mHandler = handler;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        mHandler.onOpen();
    }

    @Override
    public void onMessage(String message) {
        mHandler.onMessage(message);
    }

    /**
     * The remote flag is dropped, so handlers cannot tell which side closed the connection.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        mHandler.onClose(code, reason);
    }

    @Override
    public void onError(Exception ex) {
        System.out.println("WS ERROR");
        System.out.println(ex);
        ex.printStackTrace();
        mHandler.onClose(-1, ex.getMessage());
    }    

    public static interface Handler {
        public void onOpen();
        public void onMessage(String msg);
        public void onClose(int code, String reason);
    }
}
