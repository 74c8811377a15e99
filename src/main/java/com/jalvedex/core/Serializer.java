package com.jalvedex.core;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The body format of socket frames: a message list as UTF-8 JSON array text. Elements are
 * Integer/Long, String, null and nested lists; a byte[] is written as a Base64 string. loads gives
 * back a Vector with Integer, Long, String, null and nested Vectors.
 */
public final class Serializer {

    private Serializer() {
    }

    public static byte[] dumps(Object message) {
        return StringUtils.getBytes(String.valueOf(toJson(message)));
    }

    private static Object toJson(Object o) {
        if (o == null) {
            return JSONObject.NULL;
        }
        if (o instanceof byte[]) {
            return Base64.encode((byte[]) o);
        }
        if (o instanceof List) {
            JSONArray a = new JSONArray();
            for (Object e : (List<?>) o) {
                a.put(toJson(e));
            }
            return a;
        }
        if (o instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object e : (Object[]) o) {
                a.put(toJson(e));
            }
            return a;
        }
        return o;
    }

    /** Null for a body that is not a JSON array. */
    public static Vector<Object> loads(byte[] data) {
        try {
            return fromJson(new JSONArray(StringUtils.utf8String(data, "")));
        } catch (Exception e) {
            Logger.w(e, "bad message body");
            return null;
        }
    }

    private static Vector<Object> fromJson(JSONArray a) {
        Vector<Object> v = new Vector<Object>(a.length());
        for (int i = 0; i < a.length(); i++) {
            Object o = a.opt(i);
            v.add(o instanceof JSONArray ? fromJson((JSONArray) o) : o == JSONObject.NULL ? null : o);
        }
        return v;
    }
}
