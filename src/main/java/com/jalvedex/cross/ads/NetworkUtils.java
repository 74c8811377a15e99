package com.jalvedex.cross.ads;

import com.jalvedex.core.ImageUtils;
import com.jalvedex.cross.internal.ServerConfig;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL building and response reading for the cross-promotion requests.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /** UTF-8 URL encoding; null gives "". */
    static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Appends k=v pairs; the values are taken as already encoded. */
    static String appendParams(String base, Map<String, ?> params) {
        StringBuilder sb = new StringBuilder(base);
        char sep = base.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, ?> e : params.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
            sep = '&';
        }
        return sb.toString();
    }

    static URL buildUrl(String s) {
        try {
            return new URL(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** Carries the token the token request handed out, if any. */
    static String getUrlSuffix() {
        return ServerConfig.token == null || ServerConfig.token.length() == 0 ? "" : "?token=" + encode(ServerConfig.token);
    }

    /** The whole body as UTF-8, or null. */
    static String readResponse(URLConnection c) {
        InputStream in = null;
        try {
            in = DataUtils.openInputStream(c);
            return new String(DataUtils.readBytes(in), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            ImageUtils.close(in);
        }
    }
}
