/*
 * Stands in for the chat server's database: accounts, topics and their rooms, messages,
 * conversations, invites and uploads, all kept in memory, and the JSON shapes the app reads.
 */
package me.banter.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Store {
    static class User {
        int id;
        String name, password, avatar, bio, email;
        boolean deleted;
        double[] pos;
        final Set<Integer> friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
        final Set<String> devices = new LinkedHashSet<>();
        final ArrayDeque<Long> sent = new ArrayDeque<>();
    }

    static class Topic {
        int id, roomId, createdBy;
        String name;
        boolean prot;
        double[] pos;
        long active;
        final Set<Integer> mods = new LinkedHashSet<>(), members = new LinkedHashSet<>(), allowed = new LinkedHashSet<>();
    }

    static class Msg {
        int id, room, conv, sender;
        String type, content;
        JsonArray meta;
        long at;
    }

    static class Conv {
        int id;
        final Set<Integer> members = new LinkedHashSet<>();
        final Map<Integer, Integer> lastRead = new HashMap<>();
        final Map<Integer, String> notifications = new HashMap<>();
        final List<Msg> msgs = new ArrayList<>();
    }

    static class Invite {
        int id, topic, by;
        String code;
        long at;
        boolean active;
    }

    static class Upload {
        String id, mime, type;
        int owner;
        byte[] bytes;
        boolean done;
    }

    /** Room and invite links go to the web host the app recognises in messages. */
    static final String LINKS = "https://chatroom.example/";
    int nextId = 1;
    String web;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final Map<Integer, Topic> rooms = new HashMap<>();
    final List<Msg> roomMsgs = new ArrayList<>();
    final Map<Integer, Conv> convs = new LinkedHashMap<>();
    final List<Invite> invites = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>();
    /** Emoticon text to image URL, from the manifest on the app's emoticon host. */
    final Map<String, String> emoticons = new LinkedHashMap<>();
    final List<JsonObject> reports = new ArrayList<>(), roomInvites = new ArrayList<>();

    Store() {
        newTopic("new users", false, null, 0);
    }

    Topic newTopic(String name, boolean prot, double[] pos, int creator) {
        Topic t = new Topic();
        t.id = nextId++;
        t.roomId = nextId++;
        t.name = name;
        t.prot = prot;
        t.pos = pos;
        t.createdBy = creator;
        t.active = System.currentTimeMillis();
        if (creator > 0) {
            t.mods.add(creator);
            if (prot) t.allowed.add(creator);
        }
        topics.put(t.id, t);
        rooms.put(t.roomId, t);
        return t;
    }

    User live(int id) {
        User u = users.get(id);
        return u == null || u.deleted ? null : u;
    }

    User byName(String name) {
        for (User u : users.values()) if (!u.deleted && u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    Topic topicByName(String name) {
        for (Topic t : topics.values()) if (t.name.equalsIgnoreCase(name)) return t;
        return null;
    }

    boolean allowed(Topic t, int user) {
        return !t.prot || t.mods.contains(user) || t.allowed.contains(user);
    }

    Invite activeInvite(Topic t, int by) {
        for (Invite i : invites) if (i.active && i.topic == t.id) return i;
        Invite i = new Invite();
        i.id = nextId++;
        i.topic = t.id;
        i.by = by;
        i.code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        i.at = System.currentTimeMillis() / 1000;
        i.active = true;
        invites.add(i);
        return i;
    }

    String filesUrl(Upload u) {
        return web + "files/" + u.id;
    }

    String mimeOf(String url) {
        for (Upload u : uploads.values()) if (u.done && filesUrl(u).equals(url)) return u.type;
        String l = url.toLowerCase();
        return l.endsWith(".gif") ? "image/gif" : l.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    JsonObject user(User u) {
        return obj("id", u.id, "username", u.name, "avatar_uri", u.avatar, "bio", u.bio);
    }

    JsonArray users(Collection<Integer> ids) {
        JsonArray a = new JsonArray();
        for (int id : ids) a.add(user(users.get(id)));
        return a;
    }

    JsonObject topic(Topic t) {
        String slug = URLEncoder.encode(t.name.replace(' ', '-'), StandardCharsets.UTF_8);
        return obj("id", t.id, "name", t.name, "member_count", t.members.size(), "has_children", false,
                "icon_uri", null, "product_url", LINKS + "r/" + slug, "protected", t.prot, "moderators", users(t.mods));
    }

    JsonObject msg(Msg m) {
        return obj("id", m.id, m.room > 0 ? "room_id" : "conversation_id", m.room > 0 ? m.room : m.conv,
                "account", user(users.get(m.sender)), "content", m.content, "content_type", m.type,
                "created_at", m.at, "content_metadata", m.meta);
    }

    /** An event copy leaves out last_read_message_id, which the app can only read from a call result. */
    JsonObject conv(Conv c, int viewer, boolean event) {
        Msg last = c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
        JsonObject o = obj("id", c.id, "name", null, "members", users(c.members), "last_message", last == null ? null : msg(last),
                "notifications", c.notifications.getOrDefault(viewer, "on"));
        if (!event) o.add("last_read_message_id", json(c.lastRead.get(viewer)));
        return o;
    }

    JsonObject invite(Invite i) {
        return obj("id", i.id, "topic_id", i.topic, "created_by", i.by, "invite_code", i.code,
                "url", LINKS + "invite/" + i.code, "created_at", i.at);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }
}
