package com.jalvedex.cross.net;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * One cross-promotion GET, run on the caller's thread. The callback reads the body itself.
 */
public class HttpRequest implements Runnable {
    public interface ResponseCallback {
        void onSuccess(URLConnection conn);

        void onFailure(URLConnection conn, int statusCode);
    }

    public ResponseCallback callback;
    private final URL url;

    public HttpRequest(URL url) {
        this.url = url;
    }

    /** HTTP 200 is success; any other status is reported as is, an exception as -1. */
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (callback != null) {
                if (code == HttpURLConnection.HTTP_OK) {
                    callback.onSuccess(conn);
                } else {
                    callback.onFailure(conn, code);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(conn, -1);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
