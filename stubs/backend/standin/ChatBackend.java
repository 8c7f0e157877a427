/*
 * Stand-in for the chat back end: the HTTP API that RestClient reaches at the chat URL + "/api"
 * (UserServices, ChatServices, GroupServices, RosterServices, EventServices, MessageServices,
 * AttachmentServices, InviteServices) and the presence websocket of RtcSocketHandler at
 * ws://<chat host>/presence/app, both served by Backend. Users, contacts, chats, groups, messages,
 * events and uploads live in memory.
 *
 * Every call but request-secret and register needs a known api_token. A refused call is answered
 * HTTP 200 with a BaseApiResponse body {message, errors: [...]}: that is what reaches onError in
 * RestTaskQueue and SyncTaskQueue and sendingMessageError in MessagingQueue (an HTTP error there is
 * re-queued or retried silently instead).
 *
 * The websocket needs the headers jid and api-token of a registered user; the server sends "hb"
 * heartbeats and counts the "hb-ack" answers, relays "typing:begin:<to>" / "typing:end:<to>" to
 * <to> as "typing:begin:<from>" / "typing:end:<from>", and sends "poke" to a user who gets a new
 * event.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

public final class ChatBackend {
    public static final String DOMAIN = "chat.standin";
    public static final String GROUP_DOMAIN = "groups.chat.standin";

    /** The message kinds, by the "description" that ChatMessage.getData() writes. */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("Message", "text");
        TYPES.put("Picture", "picture");
        TYPES.put("Video", "video");
        TYPES.put("Location", "location");
        TYPES.put("Contact", "contact");
        TYPES.put("Custom", "custom");
    }

    public static final class User {
        public final String jid, apiToken, password, phoneNumber, externalId;
        public final int callingCode;
        public volatile String name, countryCode, countryName, webPassword, custom, avatarPicture, avatarIcon;
        final Set<String> registrationIds = new LinkedHashSet<>();
        final Set<String> roster = new LinkedHashSet<>();
        /** The friends the last contacts rebuild reported, with what was reported of them. */
        final Map<String, String> contactsSeen = new HashMap<>();

        User(String jid, String phoneNumber, int callingCode, String externalId) {
            this.jid = jid;
            this.phoneNumber = phoneNumber;
            this.callingCode = callingCode;
            this.externalId = externalId;
            this.apiToken = UUID.randomUUID().toString().replace("-", "");
            this.password = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        }
    }

    public static final class Group {
        public final String jid;
        public volatile String name, picture, icon;
        final Set<String> members = new LinkedHashSet<>();

        Group(String jid, String name) {
            this.jid = jid;
            this.name = name;
        }
    }

    /** A stored message: chatType "chat" or "groupchat", type text, picture, ... as in the history. */
    public static final class Message {
        public final String id, fromJid, chatType, toJid, type;
        public final Date date;
        /** The "data" object of the body. */
        public final JsonObject data;

        Message(String id, String fromJid, String chatType, String toJid, String type, JsonObject data) {
            this.id = id;
            this.fromJid = fromJid;
            this.chatType = chatType;
            this.toJid = toJid;
            this.type = type;
            this.data = data;
            this.date = new Date();
        }
    }

    private static final class Event {
        final long id;
        final String recipientJid;
        final Date date;
        final Map<String, Object> fields;

        Event(long id, String recipientJid, Date date, Map<String, Object> fields) {
            this.id = id;
            this.recipientJid = recipientJid;
            this.date = date;
            this.fields = fields;
        }
    }

    private final Backend backend;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, String> secrets = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<String, List<String>> invites = new HashMap<>();
    private final List<Presence> sockets = new ArrayList<>();
    private final Map<String, List<String>> socketIn = new HashMap<>();
    private final Map<String, Integer> acks = new HashMap<>();
    /** Socket writes leave the lock through this single thread, in order. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-presence-sender");
        t.setDaemon(true);
        return t;
    });
    private long nextEventId = 1;
    private int nextId = 1;

    ChatBackend(Backend backend) {
        this.backend = backend;
    }

    // ----------------------------------------------------------------------------------
    // What a run sets up, does as another user, and reads
    // ----------------------------------------------------------------------------------

    /** Registers (or finds) a user by phone number and calling code, as the register call does. */
    public User registerUser(String name, int callingCode, String phoneNumber) {
        return registerByPhone(name, callingCode, phoneNumber, null, null, null, null);
    }

    /** Registers (or finds) a user by external id, as the register call with external_id does. */
    public User registerExternalUser(String name, String externalId) {
        return registerByExternalId(name, externalId, null, null, null);
    }

    public synchronized User user(String jid) {
        return users.get(jid);
    }

    public synchronized User userByPhone(int callingCode, String phoneNumber) {
        String digits = digits(phoneNumber);
        for (User u : users.values()) {
            if (u.phoneNumber != null && u.callingCode == callingCode && digits(u.phoneNumber).equals(digits)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByExternalId(String externalId) {
        for (User u : users.values()) {
            if (externalId.equals(u.externalId)) {
                return u;
            }
        }
        return null;
    }

    /** The secret last sent (as by SMS) to this phone number by request-secret, or null. */
    public synchronized String secretFor(int callingCode, String phoneNumber) {
        return secrets.get(callingCode + ":" + digits(phoneNumber));
    }

    public synchronized List<String> registrationIdsOf(String jid) {
        return new ArrayList<>(users.get(jid).registrationIds);
    }

    /** The jids (friends and groups) of the user's roster. */
    public synchronized List<String> rosterOf(String jid) {
        return new ArrayList<>(users.get(jid).roster);
    }

    public synchronized Group group(String groupJid) {
        return groups.get(groupJid);
    }

    public synchronized List<String> membersOf(String groupJid) {
        return new ArrayList<>(groups.get(groupJid).members);
    }

    /** Starts a single chat as this user, as chat/create does; returns the friend's jid. */
    public String createChat(String fromJid, String friendJid) {
        return (String) createChat(known(fromJid), friendJid).get("jid");
    }

    /** Creates a group as this user, as group/create does; returns the group's jid. */
    public String createGroup(String ownerJid, String name, String... memberJids) {
        return (String) createGroup(known(ownerJid), name, String.join(",", memberJids), null).get("jid");
    }

    public void addMember(String byJid, String groupJid, String memberJid) {
        addMember(known(byJid), groupJid, memberJid);
    }

    public void leaveGroup(String jid, String groupJid) {
        leaveGroup(known(jid), groupJid);
    }

    /** Sends a text message as this user to a friend or a group, as messages/create does. */
    public Message sendText(String fromJid, String toJid, String text) {
        JsonObject data = new JsonObject();
        data.addProperty("text", text);
        JsonObject body = new JsonObject();
        body.addProperty("title", "IM Message");
        body.addProperty("description", "Message");
        body.add("data", data);
        return send(fromJid, toJid, body.toString());
    }

    /** Sends a message whose body is shaped like ChatMessage.getData(), as this user. */
    public synchronized Message send(String fromJid, String toJid, String body) {
        String chatType = groups.containsKey(toJid) ? "groupchat" : "chat";
        return store(known(fromJid), chatType, toJid, new JsonParser().parse(body));
    }

    /** Every stored message, oldest first. */
    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    /** The events made for this user, oldest first, each as the events call returns it. */
    public synchronized List<Map<String, Object>> eventsFor(String jid) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Event e : events) {
            if (e.recipientJid.equals(jid)) {
                list.add(new LinkedHashMap<>(e.fields));
            }
        }
        return list;
    }

    /** The contacts strings of every invites/generate call of this user. */
    public synchronized List<String> invitesFrom(String jid) {
        List<String> list = invites.get(jid);
        return list == null ? Collections.<String>emptyList() : new ArrayList<>(list);
    }

    // ----------------------------------------------------------------------------------
    // Presence socket: what a run checks and does
    // ----------------------------------------------------------------------------------

    public synchronized boolean isOnline(String jid) {
        for (Presence p : sockets) {
            if (p.jid.equals(jid) && p.isOpen()) {
                return true;
            }
        }
        return false;
    }

    /** Sends "hb" on every open socket now (the periodic heartbeat does the same). */
    public synchronized void sendHeartbeats() {
        Set<String> online = new LinkedHashSet<>();
        for (Presence p : sockets) {
            online.add(p.jid);
        }
        for (String jid : online) {
            sendTo(jid, "hb");
        }
    }

    /** Sends "hb" to this user's sockets now. */
    public void sendHeartbeat(String jid) {
        sendTo(jid, "hb");
    }

    /** How many "hb-ack" this user's sockets have sent. */
    public synchronized int heartbeatAcks(String jid) {
        Integer n = acks.get(jid);
        return n == null ? 0 : n;
    }

    /** Every text the user's sockets sent to the server, oldest first. */
    public synchronized List<String> socketMessagesFrom(String jid) {
        List<String> list = socketIn.get(jid);
        return list == null ? Collections.<String>emptyList() : new ArrayList<>(list);
    }

    /** Sends any text to the user's open sockets. */
    public synchronized void sendTo(String jid, final String text) {
        for (final Presence p : sockets) {
            if (p.jid.equals(jid)) {
                sender.execute(() -> {
                    try {
                        p.send(text);
                    } catch (IOException e) {
                        p.gone();
                    }
                });
            }
        }
    }

    /** Closes the user's sockets from the server side. */
    public synchronized void closeSockets(String jid) {
        for (final Presence p : new ArrayList<>(sockets)) {
            if (p.jid.equals(jid)) {
                sender.execute(() -> {
                    try {
                        p.close(NanoWSD.WebSocketFrame.CloseCode.GoingAway, "closed by the server", false);
                    } catch (IOException e) {
                        p.gone();
                    }
                });
            }
        }
    }

    synchronized boolean acceptsSocket(String jid, String apiToken) {
        User u = jid == null ? null : users.get(jid);
        return u != null && u.apiToken.equals(apiToken);
    }

    NanoWSD.WebSocket newSocket(NanoHTTPD.IHTTPSession handshake) {
        return new Presence(handshake);
    }

    private synchronized void received(String jid, String text) {
        socketIn.computeIfAbsent(jid, k -> new ArrayList<>()).add(text);
        if (text.equals("hb-ack")) {
            acks.put(jid, heartbeatAcks(jid) + 1);
            return;
        }
        String[] typing = text.split(":", 3);
        if (typing.length == 3 && typing[0].equals("typing")
                && (typing[1].equals("begin") || typing[1].equals("end")) && users.containsKey(typing[2])) {
            sendTo(typing[2], "typing:" + typing[1] + ":" + jid);
        }
    }

    private final class Presence extends NanoWSD.WebSocket {
        final String jid;

        Presence(NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
            jid = handshake.getHeaders().get("jid");
        }

        void gone() {
            synchronized (ChatBackend.this) {
                sockets.remove(this);
            }
        }

        @Override
        protected void onOpen() {
            synchronized (ChatBackend.this) {
                sockets.add(this);
            }
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            gone();
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame frame) {
            received(jid, frame.getTextPayload());
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            gone();
        }
    }

    // ----------------------------------------------------------------------------------
    // HTTP
    // ----------------------------------------------------------------------------------

    NanoHTTPD.Response handle(Backend.Request r, String path) {
        if (!r.method.equals("POST")) {
            return Backend.error(404, "no route for " + r.method + " " + path);
        }
        try {
            Object reply = route(r, path);
            return reply == null ? Backend.error(404, "no route for POST " + path) : Backend.json(200, reply);
        } catch (Backend.Refused e) {
            return Backend.error(e.status, e.getMessage());
        }
    }

    private Object route(Backend.Request r, String path) {
        switch (path) {
            case "/v1/user/request-secret":
                requestSecret(number(r, "calling_code"), required(r, "phone_number"));
                return Backend.object("message", "secret sent");
            case "/v1/user/register":
                return register(r);
            default:
                break;
        }
        User me = byToken(r.param("api_token"));
        switch (path) {
            case "/v1/user/show":
                return Backend.object("user_data", userData(known(required(r, "jid")), me));
            case "/v1/user/update":
                return Backend.object("user_data", userData(updateProfile(me, r.param("name"), r.files.get("avatar")), me));
            case "/v1/user/update_web_password":
                updateWebPassword(me, required(r, "web_password"));
                return Backend.object("message", "web password updated");
            case "/v1/user/store_registration_id":
                storeRegistrationId(me, required(r, "registration_id"));
                return Backend.object("message", "registration id stored");
            case "/v1/user/remove_registration_id":
                return Backend.object("registration_ids", removeRegistrationId(me, required(r, "registration_id")));
            case "/v1/user/rebuild_contacts":
                return rebuildContacts(me, r.param("contacts"), "true".equals(r.param("full_list")));
            case "/v1/chat/create":
                return Backend.object("chat_info", createChat(me, required(r, "jid")));
            case "/v1/chat/destroy":
                destroyChat(me, required(r, "jid"));
                return Backend.object("message", "chat destroyed");
            case "/v1/group/create":
                return Backend.object("group_info", createGroup(me, r.param("name"), r.param("members"), r.files.get("picture")));
            case "/v1/group/show":
                return Backend.object("group_info", showGroup(me, required(r, "jid")));
            case "/v1/group/add_member":
                addMember(me, required(r, "jid"), required(r, "member"));
                return Backend.object("message", "member added");
            case "/v1/group/leave":
                leaveGroup(me, required(r, "jid"));
                return Backend.object("message", "group left");
            case "/v1/roster/get":
                return Backend.object("roster", roster(me));
            case "/v1/messages/create":
                return Backend.object("saved_messages", sendMessages(me, required(r, "messages")));
            case "/v1/messages/history":
                return Backend.object("messages", history(me, required(r, "type"), required(r, "jid"),
                        r.param("num") == null ? 0 : number(r, "num"), r.param("from_id")));
            case "/v1/events":
                return Backend.object("events", events(me, r.param("event_id"), r.param("timestamp"),
                        r.param("num_events") == null ? 0 : number(r, "num_events")));
            case "/v1/event":
                return Backend.object("event", event(me, required(r, "event_id")));
            case "/v1/attachments/upload-photo":
                return uploaded(backend.storePicture(file(r, "photo")));
            case "/v1/attachments/upload-video":
                return uploaded(backend.storeVideo(file(r, "video")));
            case "/v1/attachments/upload-map": {
                String map = backend.storeMap(decimal(r, "lat"), decimal(r, "lng"));
                return uploaded(new String[]{map, map});
            }
            case "/v1/invites/generate":
                return Backend.object("message", invite(me, required(r, "contacts")) + " invites sent");
            default:
                return null;
        }
    }

    private static Backend.Refused refused(String message) {
        return new Backend.Refused(200, message);
    }

    private static String required(Backend.Request r, String name) {
        String value = r.param(name);
        if (value == null) {
            throw refused(name + " is required");
        }
        return value;
    }

    private static int number(Backend.Request r, String name) {
        try {
            return Integer.parseInt(required(r, name).trim());
        } catch (NumberFormatException e) {
            throw refused(name + " is not a number");
        }
    }

    private static double decimal(Backend.Request r, String name) {
        try {
            return Double.parseDouble(required(r, name).trim());
        } catch (NumberFormatException e) {
            throw refused(name + " is not a number");
        }
    }

    private static Backend.Upload file(Backend.Request r, String name) {
        Backend.Upload upload = r.files.get(name);
        if (upload == null || upload.bytes.length == 0) {
            throw refused(name + " file is required");
        }
        return upload;
    }

    private static Map<String, Object> uploaded(String[] urlAndThumbnail) {
        return Backend.object("info", Backend.object("url", urlAndThumbnail[0], "thumbnail", urlAndThumbnail[1]));
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }

    private synchronized User byToken(String apiToken) {
        if (apiToken != null) {
            for (User u : users.values()) {
                if (u.apiToken.equals(apiToken)) {
                    return u;
                }
            }
        }
        throw refused("invalid api token");
    }

    private synchronized User known(String jid) {
        User u = users.get(jid);
        if (u == null) {
            throw refused("no user " + jid);
        }
        return u;
    }

    // ----------------------------------------------------------------------------------
    // Users
    // ----------------------------------------------------------------------------------

    private synchronized String requestSecret(int callingCode, String phoneNumber) {
        if (callingCode <= 0 || digits(phoneNumber).isEmpty()) {
            throw refused("a phone number and its calling code are required");
        }
        String secret = String.format(Locale.US, "%06d", new java.util.Random().nextInt(1000000));
        secrets.put(callingCode + ":" + digits(phoneNumber), secret);
        return secret;
    }

    private Map<String, Object> register(Backend.Request r) {
        User u;
        if ("true".equals(r.param("external_registration"))) {
            u = registerByExternalId(r.param("name"), required(r, "external_id"), r.param("web_password"),
                    r.param("custom"), r.files.get("avatar"));
        } else {
            u = registerByPhone(r.param("name"), number(r, "calling_code"), required(r, "phone_number"),
                    r.param("country_code"), r.param("country_name"), r.param("web_password"), r.files.get("avatar"));
        }
        return Backend.object("user_data", userData(u, u));
    }

    private synchronized User registerByPhone(String name, int callingCode, String phoneNumber, String countryCode,
                                              String countryName, String webPassword, Backend.Upload avatar) {
        if (callingCode <= 0 || digits(phoneNumber).isEmpty()) {
            throw refused("a phone number and its calling code are required");
        }
        User u = userByPhone(callingCode, phoneNumber);
        if (u == null) {
            u = new User(callingCode + digits(phoneNumber) + "@" + DOMAIN, phoneNumber, callingCode, null);
            users.put(u.jid, u);
        }
        u.countryCode = countryCode;
        u.countryName = countryName;
        return updateAccount(u, name, webPassword, null, avatar);
    }

    private synchronized User registerByExternalId(String name, String externalId, String webPassword, String custom,
                                                   Backend.Upload avatar) {
        if (externalId == null || externalId.isEmpty()) {
            throw refused("external_id is required");
        }
        User u = userByExternalId(externalId);
        if (u == null) {
            u = new User("ext" + nextId++ + "@" + DOMAIN, null, 0, externalId);
            users.put(u.jid, u);
        }
        return updateAccount(u, name, webPassword, custom, avatar);
    }

    private User updateAccount(User u, String name, String webPassword, String custom, Backend.Upload avatar) {
        if (name != null) {
            u.name = name;
        }
        if (webPassword != null) {
            u.webPassword = webPassword;
        }
        if (custom != null) {
            u.custom = custom;
        }
        if (avatar != null) {
            String[] urls = backend.storePicture(avatar);
            u.avatarPicture = urls[0];
            u.avatarIcon = urls[1];
        }
        return u;
    }

    private synchronized User updateProfile(User me, String name, Backend.Upload avatar) {
        if (name == null && avatar == null) {
            throw refused("a name or an avatar is required");
        }
        return updateAccount(me, name, null, null, avatar);
    }

    private synchronized void updateWebPassword(User me, String webPassword) {
        me.webPassword = webPassword;
    }

    private synchronized void storeRegistrationId(User me, String registrationId) {
        me.registrationIds.add(registrationId);
    }

    private synchronized List<String> removeRegistrationId(User me, String registrationId) {
        if (!me.registrationIds.remove(registrationId)) {
            throw refused("no registration id " + registrationId);
        }
        return new ArrayList<>(me.registrationIds);
    }

    /** The user_data object: all of it for the user himself, the public part for others. */
    private static Map<String, Object> userData(User u, User asker) {
        boolean self = u == asker;
        return Backend.object(
                "jid", u.jid,
                "password", self ? u.password : null,
                "api_token", self ? u.apiToken : null,
                "name", u.name,
                "avatar_picture", u.avatarPicture,
                "avatar_icon", u.avatarIcon,
                "phone_number", u.phoneNumber,
                "calling_code", u.callingCode,
                "custom", u.custom);
    }

    /** A ChatMember object. */
    private static Map<String, Object> member(User u) {
        return Backend.object(
                "jid", u.jid,
                "name", u.name,
                "phone_number", u.phoneNumber,
                "calling_code", u.callingCode,
                "avatar_picture", u.avatarPicture,
                "avatar_icon", u.avatarIcon);
    }

    // ----------------------------------------------------------------------------------
    // Contacts
    // ----------------------------------------------------------------------------------

    private synchronized Map<String, Object> rebuildContacts(User me, String contacts, boolean fullList) {
        Map<String, User> matched = new LinkedHashMap<>();
        if (contacts != null) {
            for (String entry : contacts.split(",")) {
                User u = findContact(me, entry.trim());
                if (u != null && u != me) {
                    matched.put(u.jid, u);
                }
            }
        }
        List<Object> newFriends = new ArrayList<>();
        List<Object> currentFriends = new ArrayList<>();
        List<Object> deletedFriends = new ArrayList<>();
        for (User u : matched.values()) {
            String seen = me.contactsSeen.get(u.jid);
            if (seen == null) {
                newFriends.add(member(u));
            } else if (fullList || !seen.equals(signature(u))) {
                currentFriends.add(member(u));
            }
        }
        for (String jid : me.contactsSeen.keySet()) {
            if (!matched.containsKey(jid)) {
                deletedFriends.add(member(users.get(jid)));
            }
        }
        me.contactsSeen.clear();
        for (User u : matched.values()) {
            me.contactsSeen.put(u.jid, signature(u));
        }
        return Backend.object("new_friends", newFriends, "current_friends", currentFriends,
                "deleted_friends", deletedFriends);
    }

    private static String signature(User u) {
        return u.name + "|" + u.avatarPicture + "|" + u.avatarIcon;
    }

    /**
     * An external id, or a phone number: international (with its calling code, e.g. +34 600...)
     * or national, taken in the asker's country first.
     */
    private User findContact(User me, String entry) {
        if (entry.isEmpty()) {
            return null;
        }
        User byExternalId = userByExternalId(entry);
        if (byExternalId != null) {
            return byExternalId;
        }
        String digits = digits(entry);
        if (digits.isEmpty()) {
            return null;
        }
        if (digits.startsWith("00")) {
            digits = digits.substring(2);
        }
        User national = null;
        for (User u : users.values()) {
            if (u.phoneNumber == null) {
                continue;
            }
            String phone = digits(u.phoneNumber);
            if ((u.callingCode + phone).equals(digits)) {
                return u;
            }
            if (!entry.startsWith("+") && phone.equals(digits)
                    && (national == null || u.callingCode == me.callingCode)) {
                national = u;
            }
        }
        return national;
    }

    // ----------------------------------------------------------------------------------
    // Chats, groups, roster
    // ----------------------------------------------------------------------------------

    private synchronized Map<String, Object> createChat(User me, String friendJid) {
        User friend = known(friendJid);
        if (friend == me) {
            throw refused("a chat needs another user");
        }
        me.roster.add(friend.jid);
        return chatInfo(friend);
    }

    private static Map<String, Object> chatInfo(User friend) {
        return Backend.object("jid", friend.jid, "friend_name", friend.name,
                "friend_picture", friend.avatarPicture, "friend_icon", friend.avatarIcon);
    }

    private synchronized void destroyChat(User me, String jid) {
        if (groups.containsKey(jid) || !me.roster.remove(jid)) {
            throw refused("no single chat " + jid);
        }
    }

    private synchronized Map<String, Object> createGroup(User me, String name, String memberJids, Backend.Upload picture) {
        if (name == null || name.isEmpty()) {
            throw refused("name is required");
        }
        List<User> others = new ArrayList<>();
        if (memberJids != null) {
            for (String jid : memberJids.split(",")) {
                if (!jid.trim().isEmpty() && !jid.trim().equals(me.jid)) {
                    others.add(known(jid.trim()));
                }
            }
        }
        Group g = new Group("group_" + nextId++ + "@" + GROUP_DOMAIN, name);
        if (picture != null) {
            String[] urls = backend.storePicture(picture);
            g.picture = urls[0];
            g.icon = urls[1];
        }
        groups.put(g.jid, g);
        g.members.add(me.jid);
        me.roster.add(g.jid);
        for (User u : others) {
            g.members.add(u.jid);
            u.roster.add(g.jid);
            addEvent(u.jid, groupEvent("group_invite", me, g));
        }
        return groupInfo(g);
    }

    private synchronized Group memberGroup(User me, String groupJid) {
        Group g = groups.get(groupJid);
        if (g == null || !g.members.contains(me.jid)) {
            throw refused("not a member of group " + groupJid);
        }
        return g;
    }

    private synchronized Map<String, Object> showGroup(User me, String groupJid) {
        return groupInfo(memberGroup(me, groupJid));
    }

    private synchronized void addMember(User me, String groupJid, String memberJid) {
        Group g = memberGroup(me, groupJid);
        User added = known(memberJid);
        if (!g.members.add(added.jid)) {
            throw refused(memberJid + " is already in the group");
        }
        added.roster.add(g.jid);
        addEvent(added.jid, groupEvent("group_invite", me, g));
        for (String jid : g.members) {
            if (!jid.equals(added.jid)) {
                addEvent(jid, groupEvent("group_join", added, g));
            }
        }
    }

    private synchronized void leaveGroup(User me, String groupJid) {
        Group g = memberGroup(me, groupJid);
        g.members.remove(me.jid);
        me.roster.remove(g.jid);
        if (g.members.isEmpty()) {
            groups.remove(g.jid);
        }
        for (String jid : g.members) {
            addEvent(jid, groupEvent("group_leave", me, g));
        }
    }

    private Map<String, Object> groupInfo(Group g) {
        return Backend.object("jid", g.jid, "group_name", g.name, "group_picture", g.picture,
                "group_icon", g.icon, "members", members(g));
    }

    private List<Object> members(Group g) {
        List<Object> list = new ArrayList<>();
        for (String jid : g.members) {
            list.add(member(users.get(jid)));
        }
        return list;
    }

    private synchronized List<Object> roster(User me) {
        List<Object> roster = new ArrayList<>();
        for (String jid : me.roster) {
            Group g = groups.get(jid);
            if (g != null) {
                roster.add(Backend.object("type", "group", "info", groupInfo(g)));
            } else {
                roster.add(Backend.object("type", "chat", "info", chatInfo(users.get(jid))));
            }
        }
        return roster;
    }

    // ----------------------------------------------------------------------------------
    // Messages and history
    // ----------------------------------------------------------------------------------

    /** The Base64 JSON array of {chat_type, to, body} that SendChatMessagesHelper builds. */
    private synchronized int sendMessages(User me, String encoded) {
        JsonArray array;
        try {
            String json = new String(Base64.getDecoder().decode(encoded.replace(' ', '+')), StandardCharsets.UTF_8);
            array = new JsonParser().parse(json).getAsJsonArray();
        } catch (RuntimeException e) {
            throw refused("messages is not a Base64 JSON array");
        }
        if (array.size() == 0) {
            throw refused("no messages");
        }
        // Every message is checked before any is stored, so a refused batch stores nothing.
        List<Object[]> checked = new ArrayList<>();
        for (JsonElement e : array) {
            JsonObject m = e.getAsJsonObject();
            String chatType = m.has("chat_type") ? m.get("chat_type").getAsString() : null;
            String to = m.has("to") ? m.get("to").getAsString() : null;
            JsonElement body = m.get("body");
            if (body != null && body.isJsonPrimitive()) {
                body = new JsonParser().parse(body.getAsString());
            }
            checked.add(new Object[]{chatType, to, body});
            check(me, chatType, to, body);
        }
        for (Object[] c : checked) {
            store(me, (String) c[0], (String) c[1], (JsonElement) c[2]);
        }
        return checked.size();
    }

    private String check(User me, String chatType, String to, JsonElement body) {
        if ("chat".equals(chatType)) {
            if (!users.containsKey(to) || to.equals(me.jid)) {
                throw refused("no user " + to);
            }
        } else if ("groupchat".equals(chatType)) {
            memberGroup(me, to);
        } else {
            throw refused("chat_type must be chat or groupchat");
        }
        if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("data")
                || !body.getAsJsonObject().get("data").isJsonObject()) {
            throw refused("a message body needs a data object");
        }
        JsonObject b = body.getAsJsonObject();
        String type = b.has("description") ? TYPES.get(b.get("description").getAsString()) : null;
        if (type == null) {
            throw refused("unknown message kind");
        }
        JsonObject data = b.getAsJsonObject("data");
        String needed = type.equals("text") ? "text"
                : type.equals("picture") || type.equals("video") ? "url"
                : type.equals("location") ? "position"
                : type.equals("contact") ? "vcard" : null;
        if (needed != null && !data.has(needed)) {
            throw refused("a " + type + " message needs " + needed);
        }
        return type;
    }

    private synchronized Message store(User me, String chatType, String to, JsonElement body) {
        String type = check(me, chatType, to, body);
        Message m = new Message(Integer.toString(nextId++), me.jid, chatType, to, type,
                body.getAsJsonObject().getAsJsonObject("data"));
        messages.add(m);
        if (chatType.equals("chat")) {
            me.roster.add(to);
            users.get(to).roster.add(me.jid);
            addEvent(to, messageEvent(m, me, to, me.name));
        } else {
            Group g = groups.get(to);
            for (String jid : g.members) {
                if (!jid.equals(me.jid)) {
                    addEvent(jid, messageEvent(m, me, g.jid, g.name));
                }
            }
        }
        return m;
    }

    private synchronized List<Object> history(User me, String type, String jid, int num, String fromId) {
        List<Message> chat = new ArrayList<>();
        if (type.equals("groupchat")) {
            memberGroup(me, jid);
            for (Message m : messages) {
                if (m.chatType.equals("groupchat") && m.toJid.equals(jid)) {
                    chat.add(m);
                }
            }
        } else if (type.equals("chat")) {
            for (Message m : messages) {
                if (m.chatType.equals("chat") && (m.fromJid.equals(me.jid) && m.toJid.equals(jid)
                        || m.fromJid.equals(jid) && m.toJid.equals(me.jid))) {
                    chat.add(m);
                }
            }
        } else {
            throw refused("type must be chat or groupchat");
        }
        List<Message> page;
        if (fromId != null) {
            int at = -1;
            for (int i = 0; i < chat.size(); i++) {
                if (chat.get(i).id.equals(fromId)) {
                    at = i;
                }
            }
            if (at < 0) {
                throw refused("no message " + fromId + " in this chat");
            }
            // A page of num messages before from_id; with no num, every message after it.
            page = num > 0 ? chat.subList(Math.max(0, at - num), at) : chat.subList(at + 1, chat.size());
        } else {
            page = num > 0 ? chat.subList(Math.max(0, chat.size() - num), chat.size()) : chat;
        }
        List<Object> list = new ArrayList<>();
        for (Message m : page) {
            list.add(historyEntry(m));
        }
        return list;
    }

    /** A ChatHistoryResponse.ChatMessageReceived object. */
    private static Map<String, Object> historyEntry(Message m) {
        Map<String, Object> o = Backend.object("id", m.id, "from", m.fromJid, "type", m.type, "date", format(m.date));
        JsonObject d = m.data;
        switch (m.type) {
            case "text":
                o.put("text", string(d, "text"));
                break;
            case "picture":
            case "video":
                putIfSet(o, "url", string(d, "url"));
                putIfSet(o, "thumbnail", string(d, "thumbnail"));
                break;
            case "location":
                putIfSet(o, "thumbnail", string(d, "thumbnail"));
                o.put("position", d.get("position"));
                break;
            case "contact":
                putIfSet(o, "name", string(d, "name"));
                putIfSet(o, "v_card", string(d, "vcard"));
                break;
            default:
                putIfSet(o, "title", string(d, "title"));
                putIfSet(o, "description", string(d, "description"));
                // ChatMessageFactory reads a custom message's thumbnail from "url".
                putIfSet(o, "url", string(d, "thumbnail_url"));
                if (d.has("custom_object")) {
                    o.put("custom_data", d.get("custom_object"));
                }
                break;
        }
        return o;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static void putIfSet(Map<String, Object> o, String name, Object value) {
        if (value != null) {
            o.put(name, value);
        }
    }

    // ----------------------------------------------------------------------------------
    // Events
    // ----------------------------------------------------------------------------------

    /** An Event for a message: target_jid is the recipient in a single chat, the group in a group. */
    private Map<String, Object> messageEvent(Message m, User sender, String targetJid, String chatName) {
        boolean group = m.chatType.equals("groupchat");
        Map<String, Object> e = Backend.object("message_id", m.id, "source_jid", sender.jid, "target_jid", targetJid,
                "chat_type", group ? "group" : "single", "chat_name", chatName, "event_type", m.type);
        JsonObject d = m.data;
        switch (m.type) {
            case "text":
                e.put("message", string(d, "text"));
                break;
            case "picture":
                putIfSet(e, "picture_url", string(d, "url"));
                putIfSet(e, "picture_thumbnail_url", string(d, "thumbnail"));
                break;
            case "video":
                putIfSet(e, "video_url", string(d, "url"));
                putIfSet(e, "video_thumbnail_url", string(d, "thumbnail"));
                break;
            case "location":
                putIfSet(e, "map_url", string(d, "thumbnail"));
                e.put("position", d.get("position"));
                break;
            case "contact":
                putIfSet(e, "contact_name", string(d, "name"));
                putIfSet(e, "contact_vcard", string(d, "vcard"));
                break;
            default:
                putIfSet(e, "custom_title", string(d, "title"));
                putIfSet(e, "custom_description", string(d, "description"));
                putIfSet(e, "custom_thumbnail_url", string(d, "thumbnail_url"));
                putIfSet(e, "custom_sharing_url", string(d, "sharing_url"));
                putIfSet(e, "description", string(d, "description"));
                putIfSet(e, "sharing_url", string(d, "sharing_url"));
                if (d.has("custom_object")) {
                    e.put("custom_data", d.get("custom_object"));
                }
                break;
        }
        return e;
    }

    private static Map<String, Object> groupEvent(String eventType, User source, Group g) {
        return Backend.object("source_jid", source.jid, "target_jid", g.jid, "chat_type", "group",
                "chat_name", g.name, "event_type", eventType);
    }

    /** Stores the event, pokes the recipient's sockets and pushes to his GCM registration ids. */
    private synchronized void addEvent(String recipientJid, Map<String, Object> fields) {
        long id = nextEventId++;
        Date date = new Date();
        Map<String, Object> all = Backend.object("event_id", Long.toString(id));
        all.putAll(fields);
        all.put("date", format(date));
        events.add(new Event(id, recipientJid, date, all));
        sendTo(recipientJid, "poke");
        Map<String, String> extras = new HashMap<>();
        extras.put("message_details", Backend.GSON.toJson(
                Backend.object("event_url", backend.chatUrl() + "/api/v1/event/" + id)));
        for (String registrationId : users.get(recipientJid).registrationIds) {
            backend.recordPush(registrationId, extras);
        }
    }

    /**
     * The user's events newest first: after event_id (the oldest num_events of them when given),
     * or after a timestamp (milliseconds or yyyy-MM-dd'T'HH:mm:ssZ), or the newest num_events.
     */
    private synchronized List<Object> events(User me, String eventId, String timestamp, int numEvents) {
        List<Event> mine = new ArrayList<>();
        long afterId = -1;
        Date afterDate = null;
        if (eventId != null) {
            try {
                afterId = Long.parseLong(eventId.trim());
            } catch (NumberFormatException e) {
                throw refused("event_id is not a number");
            }
        } else if (timestamp != null) {
            afterDate = parseTimestamp(timestamp);
        }
        for (Event e : events) {
            if (e.recipientJid.equals(me.jid) && e.id > afterId && (afterDate == null || e.date.after(afterDate))) {
                mine.add(e);
            }
        }
        if (numEvents > 0 && mine.size() > numEvents) {
            mine = eventId != null || timestamp != null ? mine.subList(0, numEvents)
                    : mine.subList(mine.size() - numEvents, mine.size());
        }
        List<Object> list = new ArrayList<>();
        for (int i = mine.size() - 1; i >= 0; i--) {
            list.add(mine.get(i).fields);
        }
        return list;
    }

    private static Date parseTimestamp(String timestamp) {
        try {
            return new Date(Long.parseLong(timestamp.trim()));
        } catch (NumberFormatException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(timestamp);
            } catch (ParseException p) {
                throw refused("timestamp is neither milliseconds nor a date");
            }
        }
    }

    private synchronized Map<String, Object> event(User me, String eventId) {
        for (Event e : events) {
            if (Long.toString(e.id).equals(eventId.trim()) && e.recipientJid.equals(me.jid)) {
                return e.fields;
            }
        }
        throw refused("no event " + eventId);
    }

    // ----------------------------------------------------------------------------------
    // Invites
    // ----------------------------------------------------------------------------------

    private synchronized int invite(User me, String contacts) {
        int count = 0;
        for (String c : contacts.split(",")) {
            if (!c.trim().isEmpty()) {
                count++;
            }
        }
        if (count == 0) {
            throw refused("no contacts to invite");
        }
        invites.computeIfAbsent(me.jid, k -> new ArrayList<>()).add(contacts);
        return count;
    }
}
