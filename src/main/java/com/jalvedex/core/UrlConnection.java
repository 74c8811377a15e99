/*
 * Base class for one network exchange. It holds the request, a weakly referenced listener, the
 * response bytes and their length, a redirect URL and a start time. Subclasses store the body
 * through setData and then call a fire method. The fire methods notify either the connection's own
 * listener or the request's listener, moving ActivityCallback listeners to the handler thread when
 * fired elsewhere. setData also unwraps composite JSON bodies and queues their payloads, and
 * getBitmap decodes data into a static bitmap cache keyed by request URL.
 */
package com.jalvedex.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlConnection {
    /**
     * Implements ActivityCallback, so the delegate helpers post a subclass's callbacks to the
     * handler thread when they are fired from another thread.
     */
    public static abstract class AbstractDelegate implements UrlConnectionListener, ActivityCallback {}

    public static interface UrlConnectionListener {
        public void connectionFailed(UrlConnection connection, int errorCode);
        public void connectionFinished(UrlConnection connection);
    }

    /** Empty callbacks, on the main thread (its users show dialogs and call the game engine). */
    public static abstract class UrlConnectionAdapter implements UrlConnectionListener, ActivityCallback {
        public void connectionFailed(UrlConnection connection, int errorCode) {
        }

        public void connectionFinished(UrlConnection connection) {
        }
    }

    protected ConnectionRequest request;
    /**
     * Weak, so the connection does not keep its listener alive. Once the listener is collected,
     * the fire methods find null and do nothing.
     */
    private WeakReference<UrlConnectionListener> delegateRef;
    private URL redirectUrl;
    private long startTime;
    protected long dataLength;
    private byte[] data;

    /**
     * Static, so a bitmap decoded by one connection is returned to any other connection with the
     * same URL string.
     */
    private static BitmapCache bitmapCache = new BitmapCache(10);

    public UrlConnection(ConnectionRequest request) {
        this(request, null);
    }

    public UrlConnection(ConnectionRequest request, UrlConnectionListener listener) {
        this.request = request;
        setDelegate(listener);
        startTime = System.currentTimeMillis();
    }

    public static void delegateConnectionFailed(final UrlConnection conn, final UrlConnectionListener listener, final int errorCode) {
        if (listener != null) {
            // A listener that is an ActivityCallback is never called on a worker thread; its call
            // is posted to the handler thread instead. Plain listeners, and any call made on the
            // main thread, run inline.
            if (!UiUtils.isMainThread() && listener instanceof ActivityCallback) {
                UiUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.connectionFailed(conn, errorCode);
                    }
                });
            } else {
                listener.connectionFailed(conn, errorCode);
            }
        }
    }

    public static void delegateConnectionFinished(final UrlConnection conn, final UrlConnectionListener listener) {
        if (listener != null) {
            if (!UiUtils.isMainThread() && listener instanceof ActivityCallback) {
                UiUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.connectionFinished(conn);
                    }
                });
            } else {
                listener.connectionFinished(conn);
            }
        }
    }

    public static Bitmap getCachedBitmap(String url) {
        return bitmapCache.get(url);
    }

    public static Bitmap getCachedBitmap(URL url) {
        return bitmapCache.get(url.toString());
    }

    public void cancel() {

    }

    public void fireConnectionFailed(int errorCode) {
        delegateConnectionFailed(this, getDelegate(), errorCode);
    }

    /**
     * These variants notify the request's delegate instead of the connection's. With no request, a
     * failure is dropped silently, while a success only logs.
     */
    public void fireConnectionFailedToRequest(int errorCode) {
        if (request != null) {
            delegateConnectionFailed(this, request.getDelegate(), errorCode);
        }
    }

    public void fireConnectionFinished() {
        delegateConnectionFinished(this, getDelegate());
    }

    public void fireConnectionFinishedToRequest() {
        if (request != null) {
            delegateConnectionFinished(this, request.getDelegate());
        } else {
            Logger.i("request is null??");
        }
    }

    /**
     * Checks the shared cache first, so a URL already decoded returns that bitmap without touching
     * data. A failed decode is not cached, and any exception, such as a null request, yields null.
     */
    public Bitmap getBitmap() {
        try {
            String key = request.getUrl().toString();
            Bitmap bitmap = bitmapCache.get(key);
            if (bitmap == null) {
                byte[] data = getData();
                if (data != null && data.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        bitmapCache.put(key, bitmap);
                    }
                }
            }
            return bitmap;
        } catch (Exception e) {

        }
        return null;
    }

    public byte[] getData() {
        // When no bytes were set, loads them from the request's save file and keeps them. A file
        // that is read successfully is therefore not read again.
        if (data == null) {
            if (request.getSaveFile() != null) {
                data = ImageUtils.dataFromFile(request.getSaveFile());
            }
        }
        return data;
    }

    public long getDataLength() {
        return dataLength;
    }

    public UrlConnectionListener getDelegate() {
        return delegateRef != null ? delegateRef.get() : null;
    }

    public URL getRedirectUrl() {
        return redirectUrl;
    }

    public ConnectionRequest getRequest() {
        return request;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setData(byte[] data) {
        this.data = data;
        setDataLength(this.data == null ? 0 : this.data.length);
        // Only dispatchable requests are checked for composite wrapping. All others keep their
        // bytes exactly as given.
        if (request.isDispatchable()) {
            if (this.data != null) {
                String content = StringUtils.utf8String(this.data, "");
                // composite responses wrap the original body and carry extra payloads
                if (content.contains("__COMPOSITE__")) {
                    // When the text parses, the body is replaced by the string under __ORIGINAL__
                    // and the length recomputed. The __PAYLOAD__ array and the __COMPOSITE__ int
                    // are then queued to ResponseDispatchTask on the handler thread. If parsing
                    // yields null, the body stays as received.
                    JSONObject json = JsonApi.parseJsonObject(content);
                    if (json != null) {
                            String rawData = StringUtils.toString(JsonApi.getJsonObject(json, "__ORIGINAL__"), "");
                        // When the parsed SDK string is 8 or higher, escaped slashes become plain
                        // ones, so a\/b turns into a/b. An unparsable SDK string counts as 0 and
                        // leaves the text unchanged.
                        this.data = StringUtils.getBytes(StringUtils.intValue(Build.VERSION.SDK, 0) >= 8 ? rawData.replaceAll("\\\\/", "/") : rawData);
                        setDataLength(this.data.length);
                        int compositeType = JsonApi.getJsonInt(json, "__COMPOSITE__");
                        JSONArray payload = JsonApi.getJsonArray(json, "__PAYLOAD__");
                        UiUtils.runInHandlerThread(new ResponseDispatchTask(compositeType, payload));
                    }
                }
            } 
        }
        // Whatever data ends up stored, including an unwrapped composite body, is also written to
        // the request's save file when one is set.
        if (this.data != null && request.getSaveFile() != null) {
            ImageUtils.writeBytesToFile(request.getSaveFile(), this.data);
        }
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public void setDelegate(UrlConnectionListener delegate) {
        if (delegate != null) {
            this.delegateRef = new WeakReference<UrlConnectionListener>(delegate);
        } else {
            this.delegateRef = null;
        }
    }

    public void setRedirectUrl(URL redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setRequest(ConnectionRequest request) {
        this.request = request;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "UrlConnection{_request=" + request + ", " +
        "_redirectUri=" + redirectUrl +
        ", _startTime=" + startTime +
        '}';
    }
}
