/*
 * Stands in for the app's chat server, which cannot be had: WAMP v1 over a WebSocket for the
 * procedures and pushed events, and HTTP for uploads, the room-admin pages and the web links.
 */
package me.banter.server;

import com.github.fenvavan.jawamp.CallHandler;
import com.github.fenvavan.jawamp.ServerConnection;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StandInServer {
    /** One WebSocket client: its user, and the rooms it joined (or was denied) on this connection. */
    static class Conn extends ServerConnection {
        final WebSocket ws;
        Integer userId;
        final Set<Integer> joined = new HashSet<>(), restricted = new HashSet<>();

        Conn(WebSocket ws, Map<String, CallHandler> handlers) {
            super(UUID.randomUUID().toString(), handlers);
            this.ws = ws;
        }

        @Override
        protected void send(String message) {
            if (ws.isOpen()) ws.send(message);
        }
    }

    private final String host;
    private final int wsPort, httpPort;
    private final Store store = new Store();
    private final Procedures procs = new Procedures(store);
    private WebSocketServer ws;
    private HttpServer http;
    private final Timer flusher = new Timer(true);

    public StandInServer(String host, int wsPort, int httpPort) {
        this.host = host;
        this.wsPort = wsPort;
        this.httpPort = httpPort;
    }

    /** Returns once both the WebSocket and the HTTP server listen. */
    public void start() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", this::serve);
        http.start();
        store.web = "http://" + host + ":" + http.getAddress().getPort() + "/";
        loadEmoticons();
        CountDownLatch up = new CountDownLatch(1);
        Exception[] failed = new Exception[1];
        ws = new WebSocketServer(new InetSocketAddress(host, wsPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                Conn c = new Conn(conn, procs.handlers);
                conn.setAttachment(c);
                procs.conns.add(c);
                c.welcome();
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                Conn c = conn.getAttachment();
                if (c != null) procs.conns.remove(c);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                procs.handle(conn.getAttachment(), message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null) {
                    failed[0] = ex;
                    up.countDown();
                }
            }

            @Override
            public void onStart() {
                up.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        up.await();
        if (failed[0] != null) {
            http.stop(0);
            throw new IOException(failed[0]);
        }
        // Java-WebSocket's selector sets a connection back to read-only after it writes what was
        // queued, and so can drop a write asked for meanwhile from a worker thread; a frame left
        // queued that way is asked for again here.
        flusher.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Conn c : procs.conns) {
                    if (c.ws.isOpen() && !((WebSocketImpl) c.ws).outQueue.isEmpty()) ws.onWriteDemand(c.ws);
                }
            }
        }, 20, 20);
    }

    /** Learns the emoticons from the manifest the app downloads; without the host there are none. */
    private void loadEmoticons() {
        try {
            URLConnection c = new URL("http://assets.example/emoticons.json").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                for (JsonElement e : JsonParser.parseReader(r).getAsJsonArray()) {
                    store.emoticons.put(e.getAsJsonObject().get("text").getAsString(), e.getAsJsonObject().get("url").getAsString());
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    public void stop() throws InterruptedException {
        flusher.cancel();
        ws.stop(1000);
        http.stop(0);
    }

    public String getWsUrl() {
        return "ws://" + host + ":" + ws.getPort() + "/";
    }

    public String getRoomAdminUrl() {
        return store.web + "admin";
    }

    public String getWebUrlPrefix() {
        return store.web;
    }

    private void serve(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath(), method = x.getRequestMethod(), type = "text/html; charset=utf-8";
        byte[] in = method.equals("PUT") ? x.getRequestBody().readAllBytes() : null, out = null;
        synchronized (store) {
            if (p.startsWith("/files/")) {
                Store.Upload u = store.uploads.get(p.substring(7));
                if (u != null && in != null && !u.done) {
                    u.bytes = in;
                    u.type = x.getRequestHeaders().getFirst("Content-Type") != null ? x.getRequestHeaders().getFirst("Content-Type") : u.mime;
                    out = new byte[0];
                } else if (u != null && u.done && method.equals("GET")) {
                    out = u.bytes;
                    type = u.type;
                }
            } else if (p.matches("/admin/topics/\\d{1,9}") && store.topics.containsKey(Integer.parseInt(p.substring(14)))) {
                Store.Topic t = store.topics.get(Integer.parseInt(p.substring(14)));
                StringBuilder mods = new StringBuilder();
                for (int id : t.mods) mods.append(mods.length() > 0 ? ", " : "").append(store.users.get(id).name);
                out = page(t.name, "Room settings: " + t.members.size() + " members" + (t.prot ? ", protected" : "")
                        + (mods.length() > 0 ? "; moderators: " + mods : ""));
            } else if (p.equals("/forgot_password")) {
                out = page("Forgot password", "Password resets are not available on this server.");
            } else if (p.startsWith("/r/")) {
                for (Store.Topic t : store.topics.values()) {
                    if (t.name.replace(' ', '-').equalsIgnoreCase(p.substring(3))) out = page(t.name, t.members.size() + " members");
                }
            } else if (p.startsWith("/invite/")) {
                for (Store.Invite i : store.invites) {
                    if (i.active && i.code.equals(p.substring(8))) out = page(store.topics.get(i.topic).name, "You are invited to this room.");
                }
            }
        }
        int code = out == null ? 404 : 200;
        if (out == null) out = page("Not found", p);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] page(String title, String text) {
        String t = escape(title);
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>" + t
                + "</h1><p>" + escape(text) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 3000,
                args.length > 1 ? Integer.parseInt(args[1]) : 3001);
        server.start();
        System.out.println("api: " + server.getWsUrl());
        System.out.println("roomAdmin: " + server.getRoomAdminUrl());
        System.out.println("webUrlPrefix: " + server.getWebUrlPrefix());
        Thread.currentThread().join();
    }
}
