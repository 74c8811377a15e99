/*
 * Provides static helpers for talking to the app's HTTP server. Requests are built from URLs
 * resolved against the default web URL and sent as blocking POSTs with form, raw or multipart
 * bodies. Each POST returns the response body, or null for a non-200 status. JSON responses are
 * read through lenient getters that map absent and JSON null values to null or a default.
 */
package com.jalvedex.core;

import android.content.DialogInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for the SDK's HTTP/JSON server: URLs resolved against the social URL, null-safe JSON
 * getters, JavaScript string escaping and the synchronous POST requests.
 */
public final class JsonApi {

    private JsonApi() {
    }

    /** A relative spec resolves against the social URL; null when malformed. */
    public static URL createURL(String spec) {
        return createURL(spec, PapayaConfig.defaultWebUrl);
    }

    public static URL createURL(String spec, URL base) {
        try {
            // With a base, an absolute spec still replaces the base, as java.net.URL resolves it;
            // only a relative spec is joined to it.
            return base == null ? new URL(spec) : new URL(base, spec);
        } catch (Exception e) {
            Logger.w("malformed url %s", spec);
            return null;
        }
    }

    /** path?k=v&... with UTF-8 URL-encoded values; null values are left out. */
    public static String compositeUrl(String path, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder(path);
        // Starts with '&' when the path already has a query. Example: "/a?x=1" with {q: "a b", n:
        // null} gives "/a?x=1&q=a+b", since URLEncoder turns a space into '+'.
        char sep = path.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            sb.append(sep).append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
            sep = '&';
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present on Java, so this fallback keeps the raw text in a case that
            // does not occur.
            return s;
        }
    }

    public static JSONObject parseJsonObject(String s) {
        if (s == null) {
            return null;
        }
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            Logger.w("invalid json: %s", s);
            return null;
        }
    }

    private static String text(Object v) {
        // JSONObject.NULL, the stored form of a JSON null, reads as a missing value.
        return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
    }

    private static int number(Object v, int def) {
        if (v instanceof Number) {
            // Fractions are truncated, so 3.9 gives 3.
            return ((Number) v).intValue();
        }
        // Strings are trimmed and parsed, with def used when parsing fails; any other type,
        // including JSON null, gives def.
        return v instanceof String ? StringUtils.intValue(((String) v).trim(), def) : def;
    }

    public static String getJsonString(JSONObject o, String key) {
        return o == null ? null : text(o.opt(key));
    }

    public static String getJsonString(JSONObject o, String key, String def) {
        String s = getJsonString(o, key);
        // The default also applies to a JSON null, not just a missing key.
        return s == null ? def : s;
    }

    public static String getJsonString(JSONArray a, int index) {
        return a == null ? null : text(a.opt(index));
    }

    public static int getJsonInt(JSONObject o, String key) {
        return getJsonInt(o, key, 0);
    }

    public static int getJsonInt(JSONObject o, String key, int def) {
        return o == null ? def : number(o.opt(key), def);
    }

    public static int getJsonInt(JSONArray a, int index) {
        // Missing arrays and entries read as 0.
        return a == null ? 0 : number(a.opt(index), 0);
    }

    public static JSONObject getJsonObject(JSONArray a, int index) {
        return a == null ? null : a.optJSONObject(index);
    }

    public static JSONObject getJsonObject(JSONObject o, String key) {
        return o == null ? null : o.optJSONObject(key);
    }

    public static JSONArray getJsonArray(JSONObject o, String key) {
        return o == null ? null : o.optJSONArray(key);
    }

    public static Object getJsonValue(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        // Unlike getJsonString, the raw value is returned untyped, with JSON null mapped to null.
        return v == JSONObject.NULL ? null : v;
    }

    /** Text safe inside a single-quoted JavaScript literal; null stays null. */
    public static String escapeJS(CharSequence s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c < 0x20
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reverses WebAlertDialog's mapping of JSON index 0, 1, 2 to BUTTON2, BUTTON3, BUTTON1. */
    public static int dialogButtonToWebIndex(int which) {
        switch (which) {
            case DialogInterface.BUTTON2:
                return 0;
            case DialogInterface.BUTTON3:
                return 1;
            case DialogInterface.BUTTON1:
                return 2;
            default:
                // Values that are not one of the three buttons pass through unchanged.
                return which;
        }
    }

    /** No cipher: the text goes through unchanged (the server does the same). */
    public static String encrypt(String s) {
        return s;
    }

    public static String decrypt(String s) {
        return s;
    }

    /** The server requires no signature headers. */
    public static void addSignatureHeaders(HttpURLConnection c) {
    }

    /** The body stream, unzipped by hand since callers ask for gzip themselves. */
    public static InputStream getInputStream(HttpURLConnection c) throws IOException {
        InputStream in = c.getInputStream();
        // The body is unzipped only when the server says gzip; otherwise the raw stream is
        // returned.
        return "gzip".equalsIgnoreCase(c.getContentEncoding()) ? new GZIPInputStream(in) : in;
    }

    public static byte[] contentFromPOSTString(URL url, byte[] body, int mode) throws IOException {
        return post(url, "application/octet-stream", body);
    }

    public static byte[] contentFromPOSTDict(URL url, Map<String, String> params, int mode) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Example: {a: "1", b: null} produces "a=1&b=", since null values become empty text.
            sb.append(encode(e.getKey())).append('=').append(encode(StringUtils.nullAsEmpty(e.getValue())));
        }
        return post(url, "application/x-www-form-urlencoded", StringUtils.getBytes(sb.toString()));
    }

    /** Byte values go as multipart/form-data, one part each. */
    public static byte[] contentFromPOSTByteDict(URL url, Map<String, byte[]> params, int mode) throws IOException {
        HttpURLConnection c = (HttpURLConnection) MultipartWriter.createConnection(url);
        String boundary = MultipartWriter.createBoundary();
        c.setRequestProperty("Content-Type", MultipartWriter.getContentType(boundary));
        // The only caller is RequestManager's byte-map addPost, which requires the session id.
        c.setRequestProperty("social-sid", Session.getInstance().getSessionKey());
        MultipartWriter writer = new MultipartWriter(c.getOutputStream(), boundary);
        for (Map.Entry<String, byte[]> e : params.entrySet()) {
            // Each part is named and given a filename after its key; a null value is sent as an
            // empty part.
            writer.writeFile(e.getKey(), "binary", e.getKey(), e.getValue() == null ? new byte[0] : e.getValue());
        }
        // Closing the writer finishes the multipart body before the response is read.
        writer.close();
        return response(c);
    }

    private static byte[] post(URL url, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Output must be enabled before getOutputStream can send the body.
        c.setDoOutput(true);
        c.setUseCaches(false);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", type);
        OutputStream out = c.getOutputStream();
        try {
            out.write(body);
        } finally {
            // The request body is closed before the response is read.
            out.close();
        }
        return response(c);
    }

    private static byte[] response(HttpURLConnection c) throws IOException {
        try {
            // Any status other than 200 gives null instead of an exception.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // dataFromStream closes the body stream, and disconnect then releases the connection
            // on every path.
            return ImageUtils.dataFromStream(getInputStream(c));
        } finally {
            c.disconnect();
        }
    }

    /** JsonApi keeps no state of its own. */
    public static void clear() {
    }
}
