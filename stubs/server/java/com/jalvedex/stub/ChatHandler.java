package com.jalvedex.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the chat side of the SDK's socket server: friends, presence, IM accounts, chat rooms, groups and
 * messages between connected clients. The socket side (SocketSide) hands it every message it does not answer itself.
 * Its state is in memory; tests add friends, rooms and groups with the public methods. Codes (client to server):
 * 4 IM log-in, 5 IM log-out, 20 chat line, 21/23 join/leave room, 24 presence, 25 photo, 303/306 leave group
 * (member/admin), 305 group members, 601 remove friend. Server to client: 4 IM result and contacts, 20/25 lines,
 * 21 room users, 210 rooms, 300 groups, 600 friends, 603 a friend's presence.
 */
public final class ChatHandler {
    private static final class Room {
        String name;
        String rule;
        final Set<Integer> members = new LinkedHashSet<Integer>();
    }

    private static final class Group {
        String name;
        int admin;
        final Set<Integer> members = new LinkedHashSet<Integer>();
    }

    private static final class ImLogin {
        SocketSide.Client client;
        int type;
        String account;
    }

    /** uid -> (friend uid -> the friend's name for friends who are not users here). */
    private static final Map<Integer, Map<Integer, String>> friends = new HashMap<Integer, Map<Integer, String>>();
    private static final Map<Integer, Integer> presence = new HashMap<Integer, Integer>();
    private static final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    private static final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    private static final Map<String, String> imPasswords = new HashMap<String, String>();
    private static final Map<Integer, ImLogin> imLogins = new LinkedHashMap<Integer, ImLogin>();
    private static int nextConnection = 1;

    private ChatHandler() {
    }

    // ---- what tests use ----

    public static synchronized void reset() {
        for (Map<?, ?> m : new Map<?, ?>[] { friends, presence, rooms, groups, imPasswords, imLogins }) {
            m.clear();
        }
    }

    /**
     * Makes friendUid a friend of uid; a user of this server befriends back, others are known by name only. Online
     * sides get their new friend lists.
     */
    public static synchronized void befriend(int uid, int friendUid, String name) {
        friendsOf(uid).put(friendUid, name);
        sendFriends(uid);
        if (nickname(friendUid) != null) {
            friendsOf(friendUid).put(uid, null);
            sendFriends(friendUid);
        }
    }

    /** A room, told to every client. */
    public static synchronized void addRoom(int roomId, String name, String rule) {
        Room room = new Room();
        room.name = name;
        room.rule = rule;
        rooms.put(roomId, room);
        for (SocketSide.Client c : SocketSide.clients()) {
            sendRooms(c);
        }
    }

    public static synchronized void addGroup(int groupId, String name, int admin, Integer... members) {
        Group group = new Group();
        group.name = name;
        group.admin = admin;
        group.members.add(admin);
        group.members.addAll(Arrays.asList(members));
        groups.put(groupId, group);
        for (Integer member : group.members) {
            sendGroups(member);
        }
    }

    /** The members of a group, or null when there is no such group. */
    public static synchronized List<Integer> groupMembers(int groupId) {
        Group group = groups.get(groupId);
        return group != null ? new ArrayList<Integer>(group.members) : null;
    }

    public static synchronized boolean isFriend(int uid, int friendUid) {
        return friendsOf(uid).containsKey(friendUid);
    }

    // ---- the socket ----

    /** The client's hello was answered: it goes online and gets its friends, rooms and groups. */
    static synchronized void connected(SocketSide.Client client) {
        int uid = client.uid;
        if (uid == 0) {
            return;
        }
        presence.put(uid, 1);
        sendFriends(uid);
        sendRooms(client);
        sendGroups(uid);
        tellFriends(uid, 1);
    }

    /** Answers one client message; returns false when the code is not a chat code. */
    static synchronized boolean handle(SocketSide.Client client, List<Object> message) {
        int uid = client.uid;
        int code = intAt(message, 0);
        switch (code) {
        case 4: {
            int type = intAt(message, 1);
            String account = (String) message.get(2);
            String key = type + ":" + account;
            if (!imPasswords.containsKey(key)) {
                imPasswords.put(key, (String) message.get(3));
            }
            if (!imPasswords.get(key).equals(message.get(3))) {
                client.send(4, type, account, 0);
                return true;
            }
            ImLogin login = new ImLogin();
            login.client = client;
            login.type = type;
            login.account = account;
            imLogins.put(nextConnection++, login);
            sendContacts(type);
            return true;
        }
        case 5: {
            ImLogin login = imLogins.get(intAt(message, 1));
            if (login != null && login.client == client) {
                imLogins.remove(intAt(message, 1));
                sendContacts(login.type);
            }
            return true;
        }
        case 20:
        case 25: {
            int kind = intAt(message, 1);
            int id = intAt(message, 2);
            List<Object> line = SdkServer.list(code, kind, kind == 1 ? uid : id, uid, nickname(uid),
                    SdkServer.ensureStarted().appOfSession(client.sessionKey));
            line.addAll(message.subList(3, message.size()));
            Set<Integer> to = new LinkedHashSet<Integer>();
            if (kind == 1) {
                to.add(id);
            } else if (kind == 2 && rooms.containsKey(id) && rooms.get(id).members.contains(uid)) {
                to.addAll(rooms.get(id).members);
            } else if (kind == 3 && groups.containsKey(id) && groups.get(id).members.contains(uid)) {
                to.addAll(groups.get(id).members);
            }
            to.remove(uid);
            for (Integer target : to) {
                SocketSide.Client c = SocketSide.find(target);
                if (c != null) {
                    c.send(line.toArray());
                }
            }
            return true;
        }
        case 21:
        case 23: {
            Room room = rooms.get(intAt(message, 1));
            if (room != null) {
                if (code == 21) {
                    room.members.add(uid);
                } else {
                    room.members.remove(uid);
                }
                sendRoomUsers(intAt(message, 1));
            }
            return true;
        }
        case 24: {
            // 29 online, 72 busy, 28 idle; the clients' card states are 1, 3, 2
            int state = intAt(message, 1) == 72 ? 3 : intAt(message, 1) == 28 ? 2 : 1;
            presence.put(uid, state);
            tellFriends(uid, state);
            return true;
        }
        case 303:
        case 306: {
            Group group = groups.get(intAt(message, 1));
            if (group != null && group.members.contains(uid)) {
                List<Integer> told = new ArrayList<Integer>(group.members);
                // The admin leaving ends the group for everyone.
                if (code == 306 && group.admin == uid) {
                    groups.remove(intAt(message, 1));
                } else {
                    group.members.remove(uid);
                    told = Arrays.asList(uid);
                }
                for (Integer member : told) {
                    sendGroups(member);
                }
            }
            return true;
        }
        case 305: {
            int groupId = intAt(message, 1);
            List<Object> reply = SdkServer.list(305, groupId);
            Group group = groups.get(groupId);
            if (group != null) {
                for (Integer member : group.members) {
                    reply.add(SdkServer.list(member, nickname(member), presence.containsKey(member) ? 1 : 0, 0));
                }
            }
            client.send(reply.toArray());
            return true;
        }
        case 601: {
            int friendUid = intAt(message, 1);
            friendsOf(uid).remove(friendUid);
            friendsOf(friendUid).remove(uid);
            return true;
        }
        default:
            return false;
        }
    }

    /** The client's connection ended. */
    static synchronized void disconnected(SocketSide.Client client) {
        int uid = client.uid;
        for (Integer id : new ArrayList<Integer>(imLogins.keySet())) {
            ImLogin login = imLogins.get(id);
            if (login.client == client) {
                imLogins.remove(id);
                sendContacts(login.type);
            }
        }
        if (uid == 0 || SocketSide.find(uid) != null) {
            return;
        }
        presence.remove(uid);
        tellFriends(uid, 0);
        for (Map.Entry<Integer, Room> r : rooms.entrySet()) {
            if (r.getValue().members.remove(uid)) {
                sendRoomUsers(r.getKey());
            }
        }
    }

    private static Map<Integer, String> friendsOf(int uid) {
        Map<Integer, String> m = friends.get(uid);
        if (m == null) {
            m = new LinkedHashMap<Integer, String>();
            friends.put(uid, m);
        }
        return m;
    }

    private static String nickname(int uid) {
        return SdkServer.ensureStarted().nickname(uid);
    }

    private static int intAt(List<Object> message, int i) {
        Object o = i < message.size() ? message.get(i) : null;
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    private static void send(int uid, Object... msg) {
        SocketSide.Client c = SocketSide.find(uid);
        if (c != null) {
            c.send(msg);
        }
    }

    /** [600, 1, uid, name, ...] (users of this server) and [600, 2, ...] (others), then the online ones' presence. */
    private static void sendFriends(int uid) {
        List<Object> app = SdkServer.list(600, 1);
        List<Object> others = SdkServer.list(600, 2);
        for (Map.Entry<Integer, String> f : friendsOf(uid).entrySet()) {
            String nickname = nickname(f.getKey());
            List<Object> l = nickname != null ? app : others;
            l.add(f.getKey());
            l.add(nickname != null ? nickname : f.getValue());
        }
        send(uid, app.toArray());
        send(uid, others.toArray());
        for (Integer f : friendsOf(uid).keySet()) {
            Integer state = presence.get(f);
            if (state != null) {
                send(uid, 603, f, state);
            }
        }
    }

    /** [210, roomId, name, rule, ...]. */
    private static void sendRooms(SocketSide.Client client) {
        List<Object> l = SdkServer.list(210);
        for (Map.Entry<Integer, Room> r : rooms.entrySet()) {
            l.add(r.getKey());
            l.add(r.getValue().name);
            l.add(r.getValue().rule);
        }
        client.send(l.toArray());
    }

    private static void tellFriends(int uid, int state) {
        for (Map.Entry<Integer, Map<Integer, String>> f : friends.entrySet()) {
            if (f.getValue().containsKey(uid)) {
                send(f.getKey(), 603, uid, state);
            }
        }
    }

    /** [300, groupId, name, isAdmin, blockFlags, ...] of the groups uid is in. */
    private static void sendGroups(int uid) {
        List<Object> l = SdkServer.list(300);
        for (Map.Entry<Integer, Group> g : groups.entrySet()) {
            if (g.getValue().members.contains(uid)) {
                l.add(g.getKey());
                l.add(g.getValue().name);
                l.add(g.getValue().admin == uid ? 1 : 0);
                l.add(0);
            }
        }
        send(uid, l.toArray());
    }

    /** [21, roomId, canKick, [uid, name, priority], ...] to every member. */
    private static void sendRoomUsers(int roomId) {
        List<Object> l = SdkServer.list(21, roomId, 0);
        for (Integer member : rooms.get(roomId).members) {
            l.add(SdkServer.list(member, nickname(member), 0));
        }
        for (Integer member : rooms.get(roomId).members) {
            send(member, l.toArray());
        }
    }

    /** [4, type, account, connectionId, contact, ...] to every log-in of that IM type; contacts are the others. */
    private static void sendContacts(int type) {
        for (Map.Entry<Integer, ImLogin> e : imLogins.entrySet()) {
            ImLogin login = e.getValue();
            if (login.type == type) {
                List<Object> l = SdkServer.list(4, type, login.account, e.getKey());
                for (ImLogin other : imLogins.values()) {
                    if (other.type == type && other != login) {
                        l.add(other.account);
                    }
                }
                login.client.send(l.toArray());
            }
        }
    }
}
