package com.jalvedex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's server: the social API, web pages and images under /social/, the game files under /game/,
 * and the cross-promotion server (/xpromt/, /images/) on HTTP port 8080, plus the socket channel (SocketSide) on
 * 8081, all interfaces. One program with its state in memory; every reply is computed from the request and that
 * state. Tests start it in-process with ensureStarted(); main() starts it as a program.
 */
public final class SdkServer {
    public static final int HTTP_PORT = 8080;
    public static final int SOCKET_PORT = 8081;
    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String SALT = "SIGNATURE_SALT_PLACEHOLDER";
    private static SdkServer instance;

    /** One HTTP request as received (query, form and multipart fields together), for tests to read. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String sid;
        public final byte[] body;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        final String contentType;

        Received(String method, URI uri, String sid, String contentType, byte[] body) {
            this.method = method;
            this.path = uri.getRawPath();
            this.sid = sid;
            this.contentType = contentType;
            this.body = body;
            parseForm(uri.getRawQuery(), params);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, UTF8), params);
            } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(contentType.substring(contentType.indexOf("boundary=") + 9), body, parts);
                for (Map.Entry<String, byte[]> e : parts.entrySet()) {
                    params.put(e.getKey(), new String(e.getValue(), UTF8));
                }
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params.keySet();
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final class User {
        final int uid;
        String nickname;
        final String credential;
        int papayas;
        byte[] avatar;
        final Map<String, Integer> scores = new TreeMap<String, Integer>();
        final TreeSet<Integer> unlocked = new TreeSet<Integer>();
        final List<byte[]> photos = new ArrayList<byte[]>();
        final List<String> feed = new ArrayList<String>();

        User(int uid, String credential) {
            this.uid = uid;
            this.nickname = "player" + uid;
            this.credential = credential;
        }
    }

    private HttpServer http;
    private SocketSide socket;
    private volatile boolean down;
    private final SecureRandom random = new SecureRandom();
    private final File gameRoot = new File("src/main/assets");

    // state, guarded by this
    private int nextUid;
    private int nextId;
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    private final Map<String, User> devices = new HashMap<String, User>();
    private final Map<String, User> credentials = new HashMap<String, User>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    private final Map<String, Integer> sessionApps = new HashMap<String, Integer>();
    private final Map<String, Integer> apps = new HashMap<String, Integer>();
    private final Map<Integer, JSONObject> achievements = new TreeMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> challenges = new HashMap<Integer, JSONObject>();
    private final List<Object[]> iabItems = new ArrayList<Object[]>();
    private final Map<String, String> orders = new HashMap<String, String>();
    private final Map<String, Integer> imageVersions = new HashMap<String, Integer>();
    private final Map<String, byte[]> gameFiles = new HashMap<String, byte[]>();
    private final Map<String, String> promoApps = new LinkedHashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final List<Received> received = new ArrayList<Received>();

    private SdkServer() {
        reset();
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized SdkServer ensureStarted() {
        if (instance == null) {
            SdkServer server = new SdkServer();
            try {
                server.http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 50);
                server.http.createContext("/", server.new Handler());
                server.http.setExecutor(daemonPool("sdk-http"));
                server.http.start();
                server.socket = new SocketSide(server, SOCKET_PORT);
            } catch (Exception e) {
                throw new IllegalStateException("cannot start the server stand-in", e);
            }
            instance = server;
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("SDK server stand-in: HTTP on " + HTTP_PORT + ", socket channel on " + SOCKET_PORT);
        Thread.currentThread().join();
    }

    private static ExecutorService daemonPool(final String name) {
        return Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        });
    }

    // ---- what tests use ----

    /** While down, every HTTP request gets 503 and the socket channel drops its clients and refuses new ones. */
    public void setDown(boolean down) {
        this.down = down;
        if (down) {
            socket.closeAll();
        }
    }

    boolean isDown() {
        return down;
    }

    /** Forgets every user, session, upload, file put and request received; the shop and achievements go back to their start. */
    public synchronized void reset() {
        down = false;
        nextUid = 1000;
        nextId = 1;
        for (Map<?, ?> m : new Map<?, ?>[] { users, devices, credentials, sessions, sessionApps, apps, achievements, challenges,
                orders, imageVersions, gameFiles, promoApps, tokens }) {
            m.clear();
        }
        iabItems.clear();
        received.clear();
        addAchievement(1, "First steps", "Start the game", false);
        addAchievement(2, "Hidden", "Find the secret", true);
        addIabItem("papayas_100", "com.jalvedex.papayas.100", 100);
        addIabItem("papayas_500", "com.jalvedex.papayas.500", 500);
        if (socket != null) {
            socket.clearReceived();
        }
    }

    public synchronized List<Received> requests() {
        return new ArrayList<Received>(received);
    }

    /** The last request whose path ends with the given text, or null. */
    public synchronized Received last(String pathEnd) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).path.endsWith(pathEnd)) {
                return received.get(i);
            }
        }
        return null;
    }

    /** Puts or replaces a file served under /game/ (instead of the one under src/main/assets). */
    public synchronized void putGameFile(String name, byte[] data) {
        gameFiles.put(name, data);
    }

    public synchronized void addAchievement(int aid, String title, String desc, boolean secret) {
        try {
            achievements.put(aid, new JSONObject().put("aid", aid).put("title", title).put("desc", desc)
                    .put("secret", secret ? 1 : 0));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** An item of the shop: the server's product id, the store's item id, the papayas it gives. */
    public synchronized void addIabItem(String productId, String itemId, int papayas) {
        iabItems.add(new Object[] { productId, itemId, papayas });
    }

    /** Registers an app of the cross-promotion server with its secret. */
    public synchronized void addPromoApp(String appKey, String secret) {
        promoApps.put(appKey, secret);
    }

    public synchronized void setImageVersion(int type, int id, int version) {
        imageVersions.put(type + ":" + id, version);
    }

    public synchronized int imageVersion(int type, int id) {
        Integer v = imageVersions.get(type + ":" + id);
        return v != null ? v : 0;
    }

    /** The uid a session key belongs to, or 0. */
    public synchronized int uidOfSession(String sessionKey) {
        User u = sessionKey != null ? sessions.get(sessionKey) : null;
        return u != null ? u.uid : 0;
    }

    /** The app id a session logged in with, or 0. */
    public synchronized int appOfSession(String sessionKey) {
        Integer app = sessionKey != null ? sessionApps.get(sessionKey) : null;
        return app != null ? app : 0;
    }

    /** A user's nickname, or null when there is no such user. */
    public synchronized String nickname(int uid) {
        User u = users.get(uid);
        return u != null ? u.nickname : null;
    }

    public synchronized int papayas(int uid) {
        User u = users.get(uid);
        return u != null ? u.papayas : 0;
    }

    /** Sets a user's papaya balance (the shop's tests start from it). */
    public synchronized void setPapayas(int uid, int papayas) {
        User u = users.get(uid);
        if (u != null) {
            u.papayas = papayas;
        }
    }

    public SocketSide socketSide() {
        return socket;
    }

    /** The billing item list message: [502, productId, itemId, productId, itemId, ...]. */
    synchronized List<Object> itemList() {
        List<Object> l = list(502);
        for (Object[] item : iabItems) {
            l.add(item[0]);
            l.add(item[1]);
        }
        return l;
    }

    /** An HTTP GET passed over the socket, answered as if it came over HTTP. */
    Reply tunnel(URI uri, String sid) throws Exception {
        if (down) {
            return new Reply(503, "text/plain", "down".getBytes(UTF8));
        }
        Received r = new Received("GET", uri, sid, null, new byte[0]);
        synchronized (this) {
            received.add(r);
        }
        return handle(r, uri.getScheme() + "://" + uri.getRawAuthority());
    }

    // ---- HTTP ----

    final class Handler implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            try {
                Reply reply;
                if (down) {
                    drain(ex.getRequestBody());
                    reply = new Reply(503, "text/plain", "down".getBytes(UTF8));
                } else {
                    Received r = new Received(ex.getRequestMethod(), ex.getRequestURI(),
                            ex.getRequestHeaders().getFirst("social-sid"),
                            ex.getRequestHeaders().getFirst("Content-Type"), drain(ex.getRequestBody()));
                    synchronized (SdkServer.this) {
                        received.add(r);
                    }
                    reply = SdkServer.this.handle(r, "http://" + ex.getRequestHeaders().getFirst("Host"));
                }
                ex.getResponseHeaders().set("Content-Type", reply.type);
                ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                OutputStream out = ex.getResponseBody();
                out.write(reply.body);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        }
    }

    /** Computes the reply to one request; host is "http://host:port" as the client named it. */
    synchronized Reply handle(Received r, String host) throws Exception {
        String path = r.path;
        if (path.startsWith("/game/")) {
            return game(r, path.substring(6));
        }
        if (path.startsWith("/xpromt/") || path.startsWith("/images/")) {
            return promo(r, path, host);
        }
        if (!path.startsWith("/social/")) {
            return notFound();
        }
        String name = path.substring(8);
        User u = r.sid != null ? sessions.get(r.sid) : null;
        if (name.equals("json_login")) {
            return json(login(r));
        } else if (name.equals("misc/page")) {
            return page(r.param("name"), u);
        } else if (name.equals("misc/include")) {
            return html(fragment(r.param("name"), u));
        } else if (name.equals("getavatarhead")) {
            User who = users.get(intParam(r, "uid"));
            return who != null && who.avatar != null ? new Reply(200, "image/jpeg", who.avatar) : png(name + r.param("uid"));
        } else if (name.equals("getgroupicon") || name.equals("appicon") || name.equals("achievementicon")) {
            return png(name + r.param(name.equals("getgroupicon") ? "cid" : "id"));
        } else if (u == null) {
            return new Reply(403, "text/plain", "no session".getBytes(UTF8));
        } else if (name.equals("query")) {
            return json(query(new JSONObject(r.param("payload")), u));
        } else if (name.equals("json_achievementlist") || name.equals("json_game_achievementlist")) {
            unlock(u, r.param("unlock"));
            JSONArray items = new JSONArray();
            for (int aid : achievements.keySet()) {
                items.put(achievement(aid, u));
            }
            return json(new JSONObject().put("items", items));
        } else if (name.equals("json_loadachievement")) {
            JSONObject a = achievement(intParam(r, "aid"), u);
            return a != null ? json(a) : notFound();
        } else if (name.equals("json_unlock") || name.equals("json_game_unlock")) {
            return json(new JSONObject().put("ret", unlock(u, r.param("aid"))));
        } else if (name.equals("json_postnewsfeed")) {
            return json(newsfeed(r, u));
        } else if (name.equals("json_get_credit_and_iab_list")) {
            JSONArray list = new JSONArray();
            for (Object[] item : iabItems) {
                list.put(new JSONObject().put("papayas", item[2]).put("item", item[0]));
            }
            return json(new JSONObject().put("papayas", u.papayas).put("iab_list", list));
        } else if (name.equals("json_iab_verify")) {
            return json(verify(new JSONObject(r.param("x")), u));
        } else if (name.equals("json_changehp") || name.equals("json_uploadpic")) {
            return upload(r, u, name.equals("json_changehp"));
        }
        return notFound();
    }

    private JSONObject login(Received r) throws JSONException {
        // a device id the client lacks is left out, and is "null" in the signature
        String device = r.param("device") != null ? r.param("device") : r.param("device2");
        String apiKey = r.param("api_key");
        String sig = md5(r.param("device") + "_" + r.param("device2") + "_" + apiKey + "_" + SALT);
        if (device == null || apiKey == null || !sig.equals(r.param("sig"))) {
            return new JSONObject().put("status", 0).put("error", "bad login signature");
        }
        User u = null;
        String credential = r.param("__credential");
        if (credential != null && md5(credential + apiKey).equals(r.param("__sig"))) {
            u = credentials.get(credential);
        }
        if (u == null) {
            u = devices.get(device);
        }
        if (u == null) {
            u = new User(nextUid++, token());
            users.put(u.uid, u);
            credentials.put(u.credential, u);
        }
        devices.put(device, u);
        if (!apps.containsKey(apiKey)) {
            apps.put(apiKey, apps.size() + 1);
        }
        String key = token();
        String secret = token();
        sessions.put(key, u);
        sessionApps.put(key, apps.get(apiKey));
        return new JSONObject().put("status", 1).put("session_key", key).put("uid", u.uid)
                .put("nickname", u.nickname).put("session_secret", secret).put("session_receipt", md5(key + secret))
                .put("expiration_date", System.currentTimeMillis() + 24 * 3600 * 1000L).put("app_id", apps.get(apiKey))
                .put("dev", 0).put("score_key", "default").put("scores", new JSONObject(u.scores))
                .put("credential", u.credential);
    }

    private JSONObject query(JSONObject q, User u) throws JSONException {
        String api = q.optString("api");
        JSONObject reply = new JSONObject().put("status", 1).put("api", api);
        if (api.equals("w_update_nickname")) {
            String name = q.optString("name", "").trim();
            if (name.length() == 0) {
                return failed("empty nickname");
            }
            u.nickname = name;
            return reply.put("uid", u.uid).put("name", name);
        } else if (api.equals("w_set_score") || api.equals("w_update_score")) {
            String board = q.optString("board", "default");
            int score = q.optInt("score");
            Integer old = u.scores.get(board);
            if (api.equals("w_set_score") || old == null || score > old) {
                u.scores.put(board, score);
            }
            return reply.put("board", board).put("score", u.scores.get(board));
        } else if (api.equals("w_challenge_send")) {
            if (!users.containsKey(q.optInt("receiver_id"))) {
                return failed("no such user");
            }
            int id = nextId++;
            challenges.put(id, new JSONObject().put("id", id).put("cid", q.optInt("cid")).put("sender_id", u.uid)
                    .put("receiver_id", q.optInt("receiver_id")).put("message", q.optString("message"))
                    .put("payload_type", q.optInt("payload_type")).put("payload", q.optString("payload"))
                    .put("status", 0));
            return reply.put("id", id);
        } else if (api.equals("w_challenge_accept") || api.equals("w_challenge_status")) {
            JSONObject c = challenges.get(q.optInt("rid"));
            boolean accept = api.equals("w_challenge_accept");
            if (c == null || (accept ? c.getInt("receiver_id") != u.uid
                    : c.getInt("receiver_id") != u.uid && c.getInt("sender_id") != u.uid)) {
                return failed("no such challenge");
            }
            c.put("status", accept ? 1 : q.optInt("status"));
            for (Iterator<String> it = c.keys(); it.hasNext();) {
                String k = it.next();
                reply.put(k, c.get(k));
            }
            return reply.put("status", 1).put("challenge_status", c.getInt("status"));
        }
        return failed("unknown api: " + api);
    }

    private JSONObject achievement(int aid, User u) throws JSONException {
        JSONObject a = achievements.get(aid);
        return a == null ? null : new JSONObject(a.toString()).put("unlock", u.unlocked.contains(aid) ? 1 : 0);
    }

    /** Unlocks the known ids of a ','-joined list; 1 when any of them is known. */
    private int unlock(User u, String ids) {
        int ret = 0;
        for (String s : (ids != null ? ids : "").split(",")) {
            try {
                int aid = Integer.parseInt(s.trim());
                if (achievements.containsKey(aid)) {
                    u.unlocked.add(aid);
                    ret = 1;
                }
            } catch (NumberFormatException e) {
                // an empty list
            }
        }
        return ret;
    }

    private JSONObject newsfeed(Received r, User u) throws JSONException {
        String message = r.param("message");
        if (message == null || message.trim().length() == 0) {
            return failed("empty message");
        }
        u.feed.add(message);
        return new JSONObject().put("status", nextId++).put("error", "");
    }

    /** Credits each purchased order of a known item once; an order seen before is answered again unchanged. */
    private JSONObject verify(JSONObject x, User u) throws JSONException {
        JSONObject data;
        try {
            data = new JSONObject(x.optString("data"));
        } catch (JSONException e) {
            return new JSONObject().put("status", -1).put("error", "bad purchase data");
        }
        boolean signed = x.optString("signature").length() > 0;
        JSONArray payments = new JSONArray();
        JSONArray list = data.optJSONArray("orders");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject order = list.getJSONObject(i);
            String orderId = order.optString("orderId");
            int state = order.optInt("purchaseState", -1);
            Object[] item = null;
            for (Object[] it : iabItems) {
                if (it[0].equals(order.optString("productId")) || it[1].equals(order.optString("productId"))) {
                    item = it;
                }
            }
            String tid = orders.get(orderId);
            if (tid == null && item != null && state == 0 && signed && orderId.length() > 0) {
                tid = "T" + nextId++;
                orders.put(orderId, tid);
                u.papayas += (Integer) item[2];
            }
            payments.put(new JSONObject().put("orderId", orderId)
                    .put("itemId", item != null ? item[0] : order.optString("productId")).put("state", state)
                    .put("itemname", item != null ? item[2] + " papayas" : "").put("status", tid != null ? 1 : 0)
                    .put("tid", tid != null ? tid : "").put("receipt", tid != null ? md5(orderId + tid) : ""));
        }
        return new JSONObject().put("status", 1).put("payments", payments);
    }

    /**
     * A composite reply: the status as the original body, and a payload the client hands on to the page that
     * asked, ["uploaded", id, photo id or avatar version] or ["upload_failed", id].
     */
    private Reply upload(Received r, User u, boolean head) throws JSONException {
        byte[] photo = r.parts.get("photo");
        String id = r.param("id");
        JSONObject original = new JSONObject().put("status", 1).put("id", id);
        JSONArray payload;
        if (photo == null || photo.length == 0) {
            original.put("status", 0).put("error", "no photo");
            payload = new JSONArray().put("upload_failed").put(id);
        } else if (head) {
            u.avatar = photo;
            setImageVersion(2, u.uid, imageVersion(2, u.uid) + 1);
            original.put("version", imageVersion(2, u.uid));
            payload = new JSONArray().put("uploaded").put(id).put(imageVersion(2, u.uid));
        } else {
            u.photos.add(photo);
            original.put("pid", nextId);
            payload = new JSONArray().put("uploaded").put(id).put(nextId++);
        }
        return json(new JSONObject().put("__COMPOSITE__", 1).put("__ORIGINAL__", original).put("__PAYLOAD__", payload));
    }

    // ---- pages ----

    private Reply page(String name, User u) {
        if (name == null || !name.startsWith("static_")) {
            return notFound();
        }
        boolean zh = name.endsWith(".zh_CN");
        String page = zh ? name.substring(0, name.length() - 6) : name;
        String title = escape(page.substring(7).replace('_', ' '));
        return html("<!DOCTYPE html>\n<html lang=\"" + (zh ? "zh-CN" : "en") + "\"><head><meta charset=\"utf-8\">"
                + "<title>" + title + "</title></head>\n<body data-page=\"" + escape(page) + "\">\n"
                + "<!---include(\"header\")-->\n<h1>" + title + "</h1>\n<div id=\"log\"></div>\n<script>\n"
                + "function log(s){document.getElementById('log').appendChild(document.createTextNode(s+' '));}\n"
                + "function webdestroyed(){}\n"
                + "function changeorientation(n){document.body.setAttribute('data-orientation',n);}\n"
                + "function changehp(){var i=document.getElementById('avatar');if(i)i.src=i.src+'&t='+Date.now();}\n"
                + "function photouploaded(id){log('photo '+id);}\n"
                + "function avatarbartapped(sel,flag,id){log('avatar '+id);}\n"
                + "function transactionFinished(p,i,n){log('bought '+p+' '+i);}\n"
                + "function transactionFailed(p,n){log('not bought '+p);}\n"
                + "function menutapped(name,pos){log('menu '+name+' '+pos);}\n"
                + "function onSelectorDialogTapped(v,i,val){log('selected '+v+' '+i);}\n"
                + "if(window.Papaya)window.Papaya.updateTitle_(document.title);\n"
                + "</script>\n</body></html>\n");
    }

    /** An include: the signed-in player's avatar and nickname, or "guest". */
    private String fragment(String name, User u) {
        String who = u == null ? "guest" : "<img id=\"avatar\" src=\"getavatarhead?uid=" + u.uid + "&v="
                + imageVersion(2, u.uid) + "\"> " + escape(u.nickname);
        return "<div id=\"" + escape(String.valueOf(name)) + "\">" + who + "</div>";
    }

    // ---- game files ----

    private Reply game(Received r, String rel) throws IOException, JSONException {
        if (r.method.equals("POST")) {
            boolean form = r.contentType != null && (r.contentType.startsWith("application/x-www-form-urlencoded")
                    || r.contentType.startsWith("multipart/form-data"));
            JSONObject fields = new JSONObject();
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                fields.put(e.getKey(), e.getValue());
            }
            byte[] stored = form ? fields.toString().getBytes(UTF8) : r.body;
            gameFiles.put(rel, stored);
            JSONObject reply = new JSONObject().put("status", 1).put("path", rel).put("size", stored.length);
            return json(form ? reply.put("fields", fields) : reply);
        }
        byte[] data = rel.endsWith(".md5") ? gameFile(rel.substring(0, rel.length() - 4)) : null;
        if (data != null) {
            return new Reply(200, "text/plain", md5(data).getBytes(UTF8));
        }
        data = gameFile(rel);
        return data != null ? new Reply(200, "application/octet-stream", data) : notFound();
    }

    private byte[] gameFile(String rel) throws IOException {
        if (gameFiles.containsKey(rel)) {
            return gameFiles.get(rel);
        }
        File f = new File(gameRoot, rel);
        if (!f.isFile() || !f.getCanonicalPath().startsWith(gameRoot.getCanonicalPath() + File.separator)) {
            return null;
        }
        return drain(new FileInputStream(f));
    }

    // ---- cross-promotion ----

    private Reply promo(Received r, String path, String host) throws JSONException {
        if (path.startsWith("/images/")) {
            return png(path);
        }
        if (path.equals("/xpromt/credit/get_token")) {
            String key = r.param("app_key");
            String secret = promoApps.get(key);
            if (secret == null) {
                return json(new JSONObject().put("ret", 1).put("msg", "unknown app_key"));
            }
            String sig = md5(r.param("duid") + r.param("device") + key + r.param("mac") + r.param("ts") + secret);
            if (!sig.equals(r.param("signature"))) {
                return json(new JSONObject().put("ret", 2).put("msg", "bad signature"));
            }
            String token = token();
            tokens.put(token, key);
            return json(new JSONObject().put("ret", 0).put("msg", "ok").put("data", new JSONObject()
                    .put("get_banner", host + "/xpromt/banner").put("get_panel", host + "/xpromt/panel")
                    .put("token", token).put("get_json_panel", host + "/xpromt/json_panel").put("timeout", 3600)));
        }
        String key = tokens.get(r.param("token"));
        if (key == null) {
            return path.equals("/xpromt/json_panel")
                    ? json(new JSONObject().put("ret", "1").put("msg", "invalid token")) : notFound();
        }
        // the other registered apps are promoted
        JSONArray panels = new JSONArray();
        StringBuilder links = new StringBuilder();
        for (String other : promoApps.keySet()) {
            if (!other.equals(key)) {
                String image = host + "/images/xpromt/panels/" + other + ".png";
                panels.put(new JSONObject().put("app_key", other).put("url", image));
                links.append("<p><img src=\"").append(image).append("\"> ").append(escape(other)).append("</p>\n");
            }
        }
        if (path.equals("/xpromt/json_panel")) {
            return json(new JSONObject().put("ret", "0").put("data", new JSONObject().put("panels", panels)));
        }
        if (path.equals("/xpromt/banner")) {
            return json(new JSONObject().put("ret", "0").put("data", panels));
        }
        if (path.equals("/xpromt/panel")) {
            return html("<html><body>\n" + links + "</body></html>\n");
        }
        return notFound();
    }

    // ---- helpers ----

    private static JSONObject failed(String error) throws JSONException {
        return new JSONObject().put("status", 0).put("error", error);
    }

    private static int intParam(Received r, String name) {
        try {
            return Integer.parseInt(r.param(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Reply json(JSONObject o) {
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(UTF8));
    }

    static Reply html(String s) {
        return new Reply(200, "text/html; charset=utf-8", s.getBytes(UTF8));
    }

    static Reply notFound() {
        return new Reply(404, "text/plain", "not found".getBytes(UTF8));
    }

    /** A 16x16 PNG of one colour taken from the key. */
    static Reply png(String key) {
        int rgb = key.hashCode() & 0xffffff;
        byte[] raw = new byte[16 * (1 + 16 * 3)];
        for (int y = 0, i = 0; y < 16; y++) {
            raw[i++] = 0;
            for (int x = 0; x < 16; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[1024];
        int n = deflater.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
        chunk(out, "IHDR", new byte[] { 0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0 }, 13);
        chunk(out, "IDAT", buf, n);
        chunk(out, "IEND", new byte[0], 0);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data, int len) {
        byte[] t = type.getBytes(UTF8);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data, 0, len);
        writeInt(out, len);
        out.write(t, 0, 4);
        out.write(data, 0, len);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    static String md5(String s) {
        return md5(String.valueOf(s).getBytes(UTF8));
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] drain(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** k=v&... into the map, URL-decoded; "amp;" before a name (an HTML-escaped '&') is dropped. */
    static void parseForm(String query, Map<String, String> into) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (k.startsWith("amp;")) {
                k = k.substring(4);
            }
            if (k.length() > 0) {
                into.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** multipart/form-data: each part's name to its bytes. */
    static void parseMultipart(String boundary, byte[] body, Map<String, byte[]> into) {
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        String text = new String(body, Charset.forName("ISO-8859-1"));
        String delim = "--" + boundary;
        int pos = text.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int headEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delim, headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = text.substring(start, headEnd);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                byte[] value = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, value, 0, value.length);
                into.put(name, value);
            }
            pos = next + 2;
        }
    }

    static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<Object>();
        Collections.addAll(l, items);
        return l;
    }
}
