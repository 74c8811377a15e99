/*
 * Queues ConnectionRequests, starts them as HttpConnections on their own threads up to a fixed cap
 * when poll runs, and maps URLs to cache files named by the MD5 of the URL. Both the queue and the
 * running list are guarded by this object's lock. poll moves requests from one to the other,
 * connections report back through the inner listener, and finish decides whether the request hears
 * the outcome. A login reply is parsed before completion is reported, and one without a session
 * key is turned into a failure. A cache lookup either returns an existing file or gives the
 * request the URL and target file, so the later download lands where the next lookup will look.
 */
package com.jalvedex.core;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The request queue and the on-disk cache of web resources. Requests run as HttpConnections on
 * worker threads, a few at a time; requests that need a session wait until the login has given
 * one. The login reply is read here: it fills the Session and stores the credential.
 */
public class WebCache extends BaseCache implements UrlConnection.UrlConnectionListener {
    /**
     * Counts only HttpConnections in running; poll stops starting requests once this many are in
     * flight.
     */
    private static final int MAX_RUNNING = 4;
    /**
     * Waiting requests in start order; the insert methods put requests at the front and the append
     * methods at the back.
     */
    private final LinkedList<ConnectionRequest> queue = new LinkedList<ConnectionRequest>();
    /**
     * In-flight connections; removal from it by finish or removeRequest decides who reports the
     * result.
     */
    private final ArrayList<UrlConnection> running = new ArrayList<UrlConnection>();
    // The connections' own listener: it reads a login reply before this cache hears of it.
    private final UrlConnection.UrlConnectionListener listener = new UrlConnection.UrlConnectionListener() {
        public void connectionFailed(UrlConnection connection, int errorCode) {
            WebCache.this.connectionFailed(connection, errorCode);
        }

        public void connectionFinished(UrlConnection connection) {
            // Only a login whose connection is still running is parsed. A cancelled one falls
            // through to connectionFinished, where finish returns false, so its request hears
            // nothing. A reply without a session key is reported as a failure with code 0.
            if (connection.getRequest() instanceof JsonLoginQuery && isRunning(connection) && !applyLoginReply(connection)) {
                WebCache.this.connectionFailed(connection, 0);
            } else {
                WebCache.this.connectionFinished(connection);
            }
        }
    };

    public WebCache(String name, Context context) {
        super(name, context);
    }

    protected boolean doInitCache() {
        return true;
    }

    protected void doClose() {
        // Cancelled connections that call back later find nothing in running, so their requests
        // are not told.
        synchronized (this) {
            queue.clear();
            for (UrlConnection c : running) {
                c.cancel();
            }
            running.clear();
        }
    }

    protected String keyToStoreName(String key) {
        // Hashing turns any URL into a fixed-length file name.
        return ImageUtils.md5(key);
    }

    public synchronized void appendRequest(ConnectionRequest request) {
        // Null requests and requests without a URL are ignored.
        if (request != null && request.getUrl() != null) {
            // Removing first (by equals) moves a request that is already queued to the back
            // instead of queuing it twice.
            queue.remove(request);
            queue.addLast(request);
        }
    }

    public synchronized void appendRequests(List<ConnectionRequest> list) {
        for (ConnectionRequest request : list) {
            appendRequest(request);
        }
    }

    public synchronized void insertRequest(ConnectionRequest request) {
        if (request != null && request.getUrl() != null) {
            queue.remove(request);
            queue.addFirst(request);
        }
    }

    /** The list goes to the front in its own order; null entries are skipped. */
    public synchronized void insertRequests(List<ConnectionRequest> list) {
        // Walking backwards leaves the first entry in front: [a, b, c] is inserted as c, then b,
        // then a, so the queue starts a, b, c.
        for (int i = list.size() - 1; i >= 0; i--) {
            insertRequest(list.get(i));
        }
    }

    /** Drops a queued request or cancels its running connection. */
    public synchronized boolean removeRequest(ConnectionRequest request) {
        boolean removed = queue.remove(request);
        for (Iterator<UrlConnection> it = running.iterator(); it.hasNext(); ) {
            UrlConnection c = it.next();
            // Running connections are matched by identity, while queue.remove above uses equals.
            if (c.getRequest() == request) {
                c.cancel();
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public boolean encapsuleHttpInTcp() {
        return false;
    }

    /** Starts queued requests, front first, while there is room. */
    protected void poll() {
        // Expired requests are told only after the lock is released, so request callbacks never
        // run while it is held.
        ArrayList<UrlConnection> expired = new ArrayList<UrlConnection>();
        synchronized (this) {
            // Connection state is read once per pass, so every request in this pass sees the same
            // value.
            boolean connected = Session.getInstance().isConnected();
            // Stops as soon as the cap is reached; requests not yet reached keep their order for
            // the next poll.
            for (Iterator<ConnectionRequest> it = queue.iterator(); it.hasNext() && running.size() < MAX_RUNNING; ) {
                ConnectionRequest request = it.next();
                if (request.isExpired()) {
                    it.remove();
                    // An expired request is reported through a connection that never ran, with
                    // error code -1.
                    expired.add(new UrlConnection(request));
                    continue;
                }
                if (request.isRequireSid() && !connected) {
                    // Stays queued while there is no session, and later requests may pass it; each
                    // poll tries it again.
                    continue;
                }
                it.remove();
                // Requests sent this way are never added to running, so they do not count toward
                // the cap and removeRequest cannot cancel them.
                if (encapsuleHttpInTcp()) {
                    new SendConnection(request).sendRequest();
                    continue;
                }
                HttpConnection connection = new HttpConnection(request, listener);
                // Added before the thread starts, so even a connection that finishes at once is
                // found by finish.
                running.add(connection);
                new Thread(connection, "WebCache").start();
            }
        }
        for (UrlConnection c : expired) {
            c.fireConnectionFailedToRequest(-1);
        }
    }

    public void connectionFailed(UrlConnection connection, int errorCode) {
        // finish succeeds only once per connection, so a request hears at most one outcome, and
        // none after cancellation.
        if (finish(connection)) {
            connection.fireConnectionFailedToRequest(errorCode);
        }
    }

    public void connectionFinished(UrlConnection connection) {
        if (finish(connection)) {
            connection.fireConnectionFinishedToRequest();
        }
    }

    // False when the connection was removed (cancelled) meanwhile.
    private synchronized boolean finish(UrlConnection connection) {
        return running.remove(connection);
    }

    private synchronized boolean isRunning(UrlConnection connection) {
        return running.contains(connection);
    }

    /** Reads the login reply (keys as in README); false when it gives no session key. */
    private boolean applyLoginReply(UrlConnection connection) {
        // Unparsable text gives a null object and so no session key, which counts as a failed
        // login.
        JSONObject json = JsonApi.parseJsonObject(StringUtils.utf8String(connection.getData(), "{}"));
        String sessionKey = json != null ? json.optString("session_key", null) : null;
        if (StringUtils.isEmpty(sessionKey)) {
            Logger.w("login failed: %s", json);
            return false;
        }
        Session session = Session.getInstance();
        int previousUid = session.getUID();
        int uid = json.optInt("uid", 0);
        // A login by a different user clears the old session before filling it, for example a
        // previous uid 12 and a new uid 34. A first login (previous 0) or the same uid keeps the
        // existing data.
        if (previousUid != 0 && previousUid != uid) {
            session.clear();
        }
        session.setSessionKey(sessionKey);
        session.setUID(uid);
        session.setNickname(json.optString("nickname", null));
        session.setSessionSecret(json.optString("session_secret", null));
        session.setSessionReceipt(json.optString("session_receipt", null));
        // Fields missing from the reply are stored as 0, null or false.
        session.setExpirationDate(json.optLong("expiration_date", 0));
        session.setAppID(json.optInt("app_id", 0));
        session.setDev(json.optInt("dev", 0) != 0);
        session.scoreKey = json.optString("score_key", null);
        JSONObject scores = json.optJSONObject("scores");
        if (scores != null) {
            // Every board in "scores" is stored; a value that is not a number is stored as 0.
            for (Iterator<String> it = scores.keys(); it.hasNext(); ) {
                String board = it.next();
                session.setScore(board, scores.optInt(board));
            }
        }
        String credential = json.optString("credential", null);
        if (credential != null) {
            // The credential goes under the files dir, not the cache dir that the web cache files
            // use.
            ImageUtils.writeBytesToFile(new File(context.getFilesDir(), AppInfo.CREDENTIAL_FILE_NAME), StringUtils.getBytes(credential));
        }
        // Called only after the session is filled, with both the old and the new uid.
        SocialManager.getInstance().onLoggedIn(previousUid, uid);
        return true;
    }

    public File getCacheFile(String name) {
        return new File(getCacheDir(), name);
    }

    /** The file that keeps the body of the URL key. */
    public File cachedFile(String key, boolean mkdirs) {
        File f = new File(getCacheDir(), keyToStoreName(key));
        if (mkdirs) {
            // The parent is the cache dir; creating it is needed only before writing.
            f.getParentFile().mkdirs();
        }
        return f;
    }

    /** The cached body of uri resolved against base; on a miss req gets the URL and save file. */
    public CachedFile fdFromPapayaUri(String uri, URL base, ConnectionRequest req) {
        // Cache-scheme URLs already name a cache file and skip the URL hashing.
        if (ContentUrl.isContentUrl(uri)) {
            return fdFromContentUrl(uri);
        }
        File f = lookup(uri, base, req);
        return f != null ? new CachedFile(f) : null;
    }

    public String contentUriFromPapayaUri(String uri, URL base, ConnectionRequest req) {
        if (ContentUrl.isContentUrl(uri)) {
            return uri;
        }
        File f = lookup(uri, base, req);
        // The prefix plus the hashed name is the form that fdFromContentUrl turns back into the
        // file.
        return f != null ? CacheScheme.PREFIX + f.getName() : null;
    }

    private File lookup(String uri, URL base, ConnectionRequest req) {
        URL url = JsonApi.createURL(uri, base);
        // An unresolvable URI gives null and leaves req untouched.
        if (url == null) {
            return null;
        }
        File f = cachedFile(url.toString(), false);
        if (f.exists()) {
            return f;
        }
        if (req != null) {
            // On a miss, req is given the resolved URL and the hashed file, so its download is
            // stored where this lookup will find it next time.
            req.setUrl(url);
            req.setSaveFile(f);
        }
        return null;
    }

    /** uri resolved against the social URL and made relative to it. */
    public String relativeUriFromPapayaUri(String uri) {
        URL url = JsonApi.createURL(uri);
        if (url == null) {
            return uri;
        }
        String s = url.toString();
        String base = PapayaConfig.defaultWebUrlString;
        return base != null && s.startsWith(base) ? s.substring(base.length()) : s;
    }

    public CachedFile fdFromContentUrl(String contentUrl) {
        // Everything after the prefix is used as a file name directly under the cache dir.
        if (contentUrl == null || !contentUrl.startsWith(CacheScheme.PREFIX)) {
            return null;
        }
        File f = new File(getCacheDir(), contentUrl.substring(CacheScheme.PREFIX.length()));
        return f.exists() ? new CachedFile(f) : null;
    }

    /** Stores data where fdFromPapayaUri(relativeUrl, social URL, ...) finds it. */
    public void saveCacheWebFile(String relativeUrl, byte[] data) {
        URL url = JsonApi.createURL(relativeUrl);
        if (url != null && data != null) {
            // Resolved and hashed the same way as lookup, with the parent dir created first; null
            // data or an unresolvable URL writes nothing.
            ImageUtils.writeBytesToFile(cachedFile(url.toString(), true), data);
        }
    }

    /** Pages keep their references as they are. */
    public String createLocalRefHtml(String html, URL pageUrl, boolean flag, boolean requireSid) {
        return html;
    }
}
