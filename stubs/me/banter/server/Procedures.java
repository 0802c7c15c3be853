/*
 * Stands in for the chat server's remote procedures: one CallHandler per procedure the app calls,
 * and the events it pushes on the user channels of the users an action concerns.
 */
package me.banter.server;

import com.github.fenvavan.jawamp.CallError;
import com.github.fenvavan.jawamp.CallHandler;
import com.github.fenvavan.jawamp.CallResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import me.banter.server.StandInServer.Conn;
import me.banter.server.Store.Conv;
import me.banter.server.Store.Invite;
import me.banter.server.Store.Msg;
import me.banter.server.Store.Topic;
import me.banter.server.Store.User;

import static me.banter.server.Store.obj;

class Procedures {
    /** More than RATE_COUNT messages from one user within RATE_WINDOW_MS fail with rate_limit. */
    static final int RATE_COUNT = 10;
    static final long RATE_WINDOW_MS = 5000;
    static final double LOCAL_KM = 10;
    static final int PAGE = 50;
    private static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_]+)");
    private static final String NAME = "[A-Za-z0-9_]{4,64}";

    interface Proc {
        Object run(Conn c, User me, JsonObject d) throws CallError;
    }

    final Store s;
    final Map<String, CallHandler> handlers = new HashMap<>();
    final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final List<Runnable> outbox = new ArrayList<>();
    private String token;

    /** Runs one frame of a connection; events raised by a call go out after its reply. */
    void handle(Conn c, String frame) {
        synchronized (s) {
            try {
                c.onMessage(frame);
            } catch (RuntimeException ignored) {
            } finally {
                for (Runnable r : outbox) r.run();
                outbox.clear();
            }
        }
    }

    static CallError err(String code, String message) {
        return new CallError("error#" + code, obj("error", obj("code", code, "message", message)).toString());
    }

    private void on(String name, boolean auth, Proc p) {
        handlers.put(name, (url, args, conn) -> {
            try {
                Conn c = (Conn) conn;
                JsonObject env = !args.isEmpty() && args.get(0).isJsonObject() ? args.get(0).getAsJsonObject() : new JsonObject();
                JsonObject d = env.has("data") && env.get("data").isJsonObject() ? env.getAsJsonObject("data") : new JsonObject();
                token = str(env, "token");
                Integer id = token == null ? null : s.tokens.get(token);
                User me = id == null ? null : s.live(id);
                if (me != null) c.userId = me.id;
                else if (auth) throw err("unauthorized", "Sign in first");
                return new CallResult(obj("data", p.run(c, me, d)));
            } catch (RuntimeException e) {
                throw err("invalid_parameters", "Bad parameters: " + e);
            }
        });
    }

    private static String str(JsonObject d, String k) {
        JsonElement e = d.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject d, String k) {
        return d.get(k).getAsInt();
    }

    private static JsonArray list(JsonObject d, String k) {
        return d.has(k) && d.get(k).isJsonArray() ? d.getAsJsonArray(k) : new JsonArray();
    }

    private static double[] pos(JsonObject d) {
        JsonArray p = list(d, "position");
        return p.size() < 2 ? null : new double[] {p.get(0).getAsDouble(), p.get(1).getAsDouble()};
    }

    /** Great-circle distance in km between two [longitude, latitude] points. */
    static double km(double[] a, double[] b) {
        double h = Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2) + Math.cos(Math.toRadians(a[1]))
                * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private User account(JsonElement id) throws CallError {
        User u = id == null || id.isJsonNull() ? null : s.live(id.getAsInt());
        if (u == null) throw err("not_found", "No such account");
        return u;
    }

    private Topic topic(JsonObject d) throws CallError {
        Topic t = s.topics.get(num(d, "topic_id"));
        if (t == null) throw err("not_found", "No such topic");
        return t;
    }

    private Topic room(JsonObject d) throws CallError {
        Topic t = s.rooms.get(num(d, "room_id"));
        if (t == null) throw err("not_found", "No such room");
        return t;
    }

    private Conv conv(JsonObject d, String k, User me) throws CallError {
        Conv c = s.convs.get(num(d, k));
        if (c == null) throw err("not_found", "No such conversation");
        if (!c.members.contains(me.id)) throw err("unauthorized", "Not a member of this conversation");
        return c;
    }

    /** The known topics among the ids under k, once each. */
    private Set<Topic> topicsIn(JsonObject d, String k) {
        Set<Topic> ts = new LinkedHashSet<>();
        for (JsonElement e : list(d, k)) if (!e.isJsonNull() && s.topics.containsKey(e.getAsInt())) ts.add(s.topics.get(e.getAsInt()));
        return ts;
    }

    /** Up to limit room messages that pass keep, newest first. */
    private JsonArray latest(int limit, Predicate<Msg> keep) {
        JsonArray a = new JsonArray();
        for (int i = s.roomMsgs.size() - 1; i >= 0 && a.size() < limit; i--) {
            Msg m = s.roomMsgs.get(i);
            if (keep.test(m)) a.add(s.msg(m));
        }
        return a;
    }

    private JsonArray topics(Stream<Topic> ts) {
        JsonArray a = new JsonArray();
        ts.limit(PAGE).forEach(t -> a.add(s.topic(t)));
        return a;
    }

    private JsonArray local(User me, double[] p) {
        if (p != null) me.pos = p;
        double[] q = me.pos;
        JsonArray a = new JsonArray();
        if (q == null) return a;
        s.topics.values().stream().filter(t -> t.pos != null && km(q, t.pos) <= LOCAL_KM)
                .sorted(Comparator.comparingDouble(t -> km(q, t.pos))).limit(PAGE).forEach(t -> {
                    JsonObject o = s.topic(t);
                    o.addProperty("location_session_count", s.users.values().stream()
                            .filter(u -> !u.deleted && u.pos != null && km(u.pos, t.pos) <= LOCAL_KM).count());
                    a.add(o);
                });
        return a;
    }

    private void event(Conn c, String topicUri, String type, JsonObject data) {
        JsonObject ev = obj("type", type, "data", data);
        outbox.add(() -> c.sendEvent(topicUri, ev));
    }

    private void toUser(int user, String type, JsonObject data) {
        for (Conn c : conns) event(c, "user:" + user, type, data);
    }

    /** To each connection that joined the room on itself, on its user's channel. */
    private void toRoom(Topic t, String type, JsonObject data, Predicate<Conn> to) {
        for (Conn c : conns) if (c.userId != null && c.joined.contains(t.roomId) && to.test(c)) event(c, "user:" + c.userId, type, data);
    }

    private JsonObject memberEvent(Topic t, String state, User u) {
        JsonObject o = obj("room_id", t.roomId, "topic_id", t.id, "members", s.users(List.of(u.id)));
        if (state != null) o.addProperty("state", state);
        return o;
    }

    private Msg message(User me, int room, int conv, JsonObject d, Collection<Integer> members, boolean limited) throws CallError {
        String type = str(d, "content_type"), content = str(d, "content");
        if (content == null || !("message".equals(type) || "image".equals(type))) throw err("invalid_parameters", "Needs content and a content_type of message or image");
        long now = System.currentTimeMillis();
        if (limited) {
            while (!me.sent.isEmpty() && now - me.sent.peekFirst() >= RATE_WINDOW_MS) me.sent.pollFirst();
            if (me.sent.size() >= RATE_COUNT) throw err("rate_limit", "Too many messages, slow down");
            me.sent.addLast(now);
        }
        Msg m = new Msg();
        m.id = s.nextId++;
        m.room = room;
        m.conv = conv;
        m.sender = me.id;
        m.type = type;
        m.content = content;
        m.at = now;
        m.meta = new JsonArray();
        if (type.equals("image")) {
            m.meta.add(obj("type", "image", "range", obj("index", 0, "length", content.length()),
                    "data", obj("url", content, "mime_type", s.mimeOf(content))));
        } else {
            Matcher x = MENTION.matcher(content);
            while (x.find()) {
                for (int id : members) {
                    if (s.users.get(id).name.equals(x.group(1))) {
                        m.meta.add(obj("type", "mention", "range", obj("index", x.start(), "length", x.end() - x.start()),
                                "data", obj("username", x.group(1))));
                        break;
                    }
                }
            }
            for (Map.Entry<String, String> e : s.emoticons.entrySet()) {
                for (int i = content.indexOf(e.getKey()); i >= 0; i = content.indexOf(e.getKey(), i + e.getKey().length())) {
                    m.meta.add(obj("type", "image", "range", obj("index", i, "length", e.getKey().length()), "data", obj("url", e.getValue())));
                }
            }
        }
        return m;
    }

    private Msg postToConv(Conv c, User me, JsonObject d, boolean limited) throws CallError {
        Msg m = message(me, 0, c.id, d, c.members, limited);
        c.msgs.add(m);
        for (int id : c.members) toUser(id, "account/conversations/messages.create", s.msg(m));
        return m;
    }

    private Conv convWith(User me, Set<Integer> members) {
        for (Conv c : s.convs.values()) if (c.members.equals(members)) return c;
        Conv c = new Conv();
        c.id = s.nextId++;
        c.members.addAll(members);
        s.convs.put(c.id, c);
        for (int id : members) if (id != me.id) toUser(id, "account/conversations.create", s.conv(c, id, true));
        return c;
    }

    Procedures(Store store) {
        s = store;

        on("account.create", false, (c, me, d) -> {
            String name = str(d, "username"), pw = str(d, "password");
            if (name == null || !name.matches(NAME) || pw == null || pw.length() < 4) {
                throw err("invalid_parameters", "A username needs 4 to 64 letters, digits or _; a password at least 4 characters");
            }
            if (s.byName(name) != null) throw err("already_exists", "That username is taken");
            User u = new User();
            u.id = s.nextId++;
            u.name = name;
            u.password = pw;
            s.users.put(u.id, u);
            return s.user(u);
        });
        on("account.delete", true, (c, me, d) -> {
            me.deleted = true;
            s.tokens.values().removeIf(id -> id == me.id);
            for (Topic t : s.topics.values()) t.members.remove(me.id);
            return obj();
        });
        on("account.find", false, (c, me, d) -> {
            List<Integer> r = new ArrayList<>();
            for (JsonElement e : list(d, "ids")) if (!e.isJsonNull() && s.live(e.getAsInt()) != null) r.add(e.getAsInt());
            for (JsonElement e : list(d, "usernames")) if (!e.isJsonNull() && s.byName(e.getAsString()) != null) r.add(s.byName(e.getAsString()).id);
            return s.users(r);
        });
        on("account.update", true, (c, me, d) -> {
            String name = str(d, "username"), pw = str(d, "password");
            if (name != null && !name.matches(NAME)) throw err("invalid_parameters", "A username needs 4 to 64 letters, digits or _");
            if (name != null && s.byName(name) != null && s.byName(name) != me) throw err("already_exists", "That username is taken");
            if (pw != null && !me.password.equals(str(d, "current_password"))) throw err("unauthorized", "The current password is wrong");
            if (pw != null && pw.length() < 4) throw err("invalid_parameters", "A password needs at least 4 characters");
            if (name != null) me.name = name;
            if (pw != null) me.password = pw;
            if (d.has("avatar_uri")) me.avatar = str(d, "avatar_uri");
            if (me.avatar != null && me.avatar.isEmpty()) me.avatar = null;
            if (d.has("bio")) me.bio = str(d, "bio");
            return s.user(me);
        });
        on("account/username.find", false, (c, me, d) -> {
            User u = s.byName(str(d, "username"));
            if (u == null) throw err("not_found", "No account has that username");
            return s.user(u);
        });
        on("account/session.create", false, (c, me, d) -> {
            User u = s.byName(str(d, "username"));
            if (u == null || !u.password.equals(str(d, "password"))) throw err("unauthorized", "Wrong username or password");
            String t = UUID.randomUUID().toString();
            s.tokens.put(t, u.id);
            c.userId = u.id;
            return obj("token", t, "account", s.user(u));
        });
        on("account/session.delete", true, (c, me, d) -> {
            s.tokens.remove(token);
            c.userId = null;
            c.joined.clear();
            c.restricted.clear();
            return obj();
        });
        on("account/external.create", true, (c, me, d) -> {
            String email = str(d, "account_id");
            if (!"email".equals(str(d, "account_type")) || email == null || !email.contains("@")) throw err("invalid_parameters", "Needs an email address");
            if (!me.password.equals(str(d, "password"))) throw err("unauthorized", "Wrong password");
            for (User u : s.users.values()) if (u != me && !u.deleted && email.equalsIgnoreCase(u.email)) throw err("already_exists", "That email is in use");
            me.email = email;
            return obj("account_id", email, "account_type", "email", "is_primary", true);
        });
        on("account/external.find", true, (c, me, d) -> {
            JsonArray a = new JsonArray();
            if (me.email != null) a.add(obj("account_id", me.email, "account_type", "email", "is_primary", true));
            return a;
        });
        on("account/location.update", true, (c, me, d) -> {
            me.pos = pos(d);
            return obj();
        });
        on("account/devices.create", true, (c, me, d) -> {
            me.devices.add(str(d, "type") + ":" + str(d, "token"));
            return obj();
        });
        on("account/blocks.create", true, (c, me, d) -> {
            me.blocks.add(account(d.get("account_id")).id);
            return obj();
        });
        on("account/blocks.delete", true, (c, me, d) -> {
            me.blocks.remove(account(d.get("account_id")).id);
            return obj();
        });
        on("account/blocks.find", true, (c, me, d) -> s.users(me.blocks));
        on("account/friends.create", true, (c, me, d) -> {
            me.friends.add(account(d.get("account_id")).id);
            return obj();
        });
        on("account/friends.delete", true, (c, me, d) -> {
            me.friends.remove(account(d.get("account_id")).id);
            return obj();
        });
        on("account/friends.find", true, (c, me, d) -> s.users(me.friends));

        on("account/conversations.create", true, (c, me, d) -> {
            Set<Integer> ids = new LinkedHashSet<>(List.of(me.id));
            for (JsonElement e : list(d, "member_ids")) ids.add(account(e).id);
            if (ids.size() < 2) throw err("invalid_parameters", "Needs another member");
            return s.conv(convWith(me, ids), me.id, false);
        });
        on("account/conversations.find", true, (c, me, d) -> {
            JsonArray a = new JsonArray();
            for (Conv v : s.convs.values()) if (v.members.contains(me.id)) a.add(s.conv(v, me.id, false));
            return a;
        });
        on("account/conversations.update", true, (c, me, d) -> {
            Conv v = conv(d, "id", me);
            if (d.has("last_read_message_id")) v.lastRead.put(me.id, num(d, "last_read_message_id"));
            List<Integer> added = new ArrayList<>();
            for (JsonElement e : list(d, "member_ids")) {
                User u = account(e);
                if (!v.members.contains(u.id)) added.add(u.id);
            }
            Set<Integer> before = new HashSet<>(v.members);
            v.members.addAll(added);
            for (int id : added) toUser(id, "account/conversations.create", s.conv(v, id, true));
            if (!added.isEmpty()) {
                for (int id : before) {
                    JsonObject ev = s.conv(v, id, true);
                    ev.add("members", s.users(added));
                    if (id != me.id) toUser(id, "account/conversations.update", ev);
                }
            }
            return s.conv(v, me.id, false);
        });
        on("account/conversations.delete", true, (c, me, d) -> {
            Conv v = conv(d, "conversation_id", me);
            v.members.remove(me.id);
            for (int id : v.members) {
                JsonObject ev = s.conv(v, id, true);
                ev.add("members", s.users(List.of(me.id)));
                toUser(id, "account/conversations.delete", ev);
            }
            if (v.members.isEmpty()) s.convs.remove(v.id);
            return obj();
        });
        on("account/conversations/messages.create", true, (c, me, d) -> s.msg(postToConv(conv(d, "conversation_id", me), me, d, true)));
        on("account/conversations/messages.find", true, (c, me, d) -> {
            List<Msg> ms = conv(d, "conversation_id", me).msgs;
            JsonArray a = new JsonArray();
            ms.stream().filter(m -> !me.blocks.contains(m.sender)).skip(Math.max(0, ms.size() - PAGE)).forEach(m -> a.add(s.msg(m)));
            return a;
        });
        on("account/conversations/preferences.update", true, (c, me, d) -> {
            Conv v = conv(d, "conversation_id", me);
            String n = str(d, "notifications");
            if (!List.of("on", "off", "mentions").contains(n)) throw err("invalid_parameters", "notifications is on, off or mentions");
            v.notifications.put(me.id, n);
            return obj();
        });

        on("topic.create", true, (c, me, d) -> {
            String name = str(d, "name") == null ? "" : str(d, "name").trim();
            if (name.isEmpty()) throw err("invalid_parameters", "A room needs a name");
            if (s.topicByName(name) != null) throw err("invalid_parameters", "That room already exists");
            return s.topic(s.newTopic(name, d.has("protected") && d.get("protected").getAsBoolean(), pos(d), me.id));
        });
        on("topic.find", true, (c, me, d) -> {
            if (d.has("ids")) return topics(topicsIn(d, "ids").stream());
            String q = str(d, "query");
            if (q != null) {
                String l = q.trim().toLowerCase();
                return topics(s.topics.values().stream().filter(t -> t.name.toLowerCase().contains(l))
                        .sorted(Comparator.comparing((Topic t) -> !t.name.equalsIgnoreCase(q.trim())).thenComparing(t -> t.name.toLowerCase())));
            }
            return d.has("position") ? local(me, pos(d)) : new JsonArray();
        });
        on("topic/all.find", true, (c, me, d) -> topics(s.topics.values().stream().sorted(Comparator.comparing(t -> t.name.toLowerCase()))));
        on("topic/active.find", true, (c, me, d) -> topics(s.topics.values().stream().sorted(Comparator.comparingLong(t -> -t.active))));
        on("topic/new.find", true, (c, me, d) -> topics(s.topics.values().stream().sorted(Comparator.comparingInt(t -> -t.id))));
        on("topic/new_user.find", true, (c, me, d) -> topics(s.topics.values().stream().filter(t -> t.createdBy == 0)));
        on("topic/featured.find", true, (c, me, d) -> topics(s.topics.values().stream().filter(t -> !t.prot && !t.members.isEmpty())
                .sorted(Comparator.comparingInt(t -> -t.members.size()))));
        on("topic/local.find", true, (c, me, d) -> local(me, pos(d)));
        on("topic/related.find", true, (c, me, d) -> {
            Topic t = topic(d);
            Map<Topic, Long> shared = new HashMap<>();
            for (Topic o : s.topics.values()) {
                long n = o.members.stream().filter(t.members::contains).count();
                if (o != t && n > 0) shared.put(o, n);
            }
            return topics(shared.keySet().stream().sorted(Comparator.comparingLong(o -> -shared.get(o))));
        });
        on("topic/children.find", true, (c, me, d) -> {
            topic(d);
            return new JsonArray();
        });

        on("topic/room/members.create", true, (c, me, d) -> {
            JsonArray a = new JsonArray();
            for (Topic t : topicsIn(d, "topic_ids")) {
                boolean ok = s.allowed(t, me.id);
                if (ok) {
                    c.joined.add(t.roomId);
                    c.restricted.remove(t.roomId);
                    if (t.members.add(me.id)) toRoom(t, "topic/room/members.update", memberEvent(t, "joined", me), x -> x != c);
                } else {
                    c.restricted.add(t.roomId);
                }
                Set<Integer> others = new LinkedHashSet<>(t.members);
                others.remove(me.id);
                JsonObject r = obj("room_id", t.roomId, "topic", s.topic(t), "is_room_moderator", t.mods.contains(me.id),
                        "state", ok ? "joined" : "access_denied", "members", s.users(others));
                if (ok) r.add("account", s.user(me));
                a.add(r);
            }
            return a;
        });
        on("topic/room/members.delete", true, (c, me, d) -> {
            for (JsonElement e : list(d, "room_ids")) {
                Topic t = s.rooms.get(e.getAsInt());
                if (t == null) continue;
                c.joined.remove(t.roomId);
                c.restricted.remove(t.roomId);
                if (t.members.remove(me.id)) toRoom(t, "topic/room/members.delete", memberEvent(t, null, me), x -> x.userId != me.id);
            }
            return obj();
        });
        on("topic/room/members.find", true, (c, me, d) -> s.users(room(d).members));
        on("topic/room/messages.find", true, (c, me, d) -> {
            Topic t = room(d);
            return latest(PAGE, m -> m.room == t.roomId && !me.blocks.contains(m.sender));
        });
        on("topic/room/messages.create", true, (c, me, d) -> {
            Topic t = room(d);
            if (!s.allowed(t, me.id) || !t.members.contains(me.id)) throw err("unauthorized", "Not a member of this room");
            Msg m = message(me, t.roomId, 0, d, t.members, true);
            s.roomMsgs.add(m);
            t.active = m.at;
            toRoom(t, "topic/room/messages.create", s.msg(m), x -> !s.users.get(x.userId).blocks.contains(me.id));
            return s.msg(m);
        });
        on("topic/protected_invite.find", true, (c, me, d) -> {
            Topic t = topic(d);
            if (!t.prot) throw err("invalid_parameters", "The room is not protected");
            if (!s.allowed(t, me.id)) throw err("unauthorized", "Not a member of this room");
            return s.invite(s.activeInvite(t, me.id));
        });
        on("topic/protected_invite.create", true, (c, me, d) -> {
            Topic t = topic(d);
            if (!t.prot) throw err("invalid_parameters", "The room is not protected");
            if (!t.mods.contains(me.id)) throw err("unauthorized", "Only moderators can reset the invite");
            for (Invite i : s.invites) if (i.topic == t.id) i.active = false;
            return s.invite(s.activeInvite(t, me.id));
        });
        on("account/protected_memberships.create", true, (c, me, d) -> {
            String code = str(d, "invite_code");
            Invite inv = null;
            for (Invite i : s.invites) if (i.active && i.code.equals(code)) inv = i;
            if (inv == null) throw err("unauthorized", "The invite is not valid");
            Topic t = s.topics.get(inv.topic);
            t.allowed.add(me.id);
            boolean flipped = false;
            for (Conn x : conns) {
                if (x.userId != null && x.userId == me.id && x.restricted.remove(t.roomId)) {
                    x.joined.add(t.roomId);
                    flipped = true;
                }
            }
            if (flipped) {
                t.members.add(me.id);
                toRoom(t, "topic/room/members.update", memberEvent(t, "joined", me), x -> true);
            }
            return s.topic(t);
        });
        on("invite.create", true, (c, me, d) -> {
            Topic t = room(d);
            if (!t.members.contains(me.id)) throw err("unauthorized", "Not a member of this room");
            List<User> to = new ArrayList<>();
            for (JsonElement e : list(d, "account_ids")) to.add(account(e));
            String link = t.prot ? s.invite(s.activeInvite(t, me.id)).get("url").getAsString() : s.topic(t).get("product_url").getAsString();
            for (User u : to) {
                if (u == me) continue;
                s.roomInvites.add(obj("room_id", t.roomId, "inviter_id", me.id, "invitee_id", u.id, "created_at", System.currentTimeMillis()));
                postToConv(convWith(me, new LinkedHashSet<>(List.of(me.id, u.id))), me, obj("content_type", "message", "content", link), false);
            }
            return obj();
        });
        on("reports.create", true, (c, me, d) -> {
            num(d, "user_id");
            JsonObject r = d.deepCopy();
            r.addProperty("id", s.nextId++);
            r.addProperty("reporter_id", me.id);
            r.addProperty("created_at", System.currentTimeMillis());
            s.reports.add(r);
            return obj("id", r.get("id"));
        });
        on("stream.find", true, (c, me, d) -> latest(2 * PAGE, m -> c.joined.contains(m.room) && !me.blocks.contains(m.sender)));
        on("upload.create", true, (c, me, d) -> {
            String mime = str(d, "mime_type");
            if (mime == null) throw err("invalid_parameters", "Needs a mime_type");
            Store.Upload u = new Store.Upload();
            u.id = UUID.randomUUID().toString();
            u.owner = me.id;
            u.mime = mime;
            s.uploads.put(u.id, u);
            return obj("id", u.id, "upload_url", s.filesUrl(u));
        });
        on("upload.update", true, (c, me, d) -> {
            Store.Upload u = s.uploads.get(str(d, "id"));
            if (u == null || u.owner != me.id) throw err("not_found", "No such upload");
            if (u.bytes == null || !"completed".equals(str(d, "status"))) throw err("invalid_parameters", "Nothing was uploaded");
            u.done = true;
            return obj("access_url", s.filesUrl(u));
        });
    }
}
