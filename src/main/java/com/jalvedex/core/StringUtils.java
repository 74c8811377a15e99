package com.jalvedex.core;

import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static string helpers: formatting, emptiness tests, number parsing, the UTF-8 conversions the
 * script engine's byte strings need, and small pools of read buffers and string builders.
 */
public final class StringUtils {
    private static final String UTF8 = "UTF-8";

    private static final List<byte[]> bytePool = new ArrayList<byte[]>();

    private static final List<StringBuilder> builderPool = new ArrayList<StringBuilder>();

    private StringUtils() {
    }

    /** String.format with a fixed locale, since the results become script and URL text. */
    public static String format(String fmt, Object... args) {
        return String.format(Locale.US, fmt, args);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static String nullAsEmpty(CharSequence s) {
        return s == null ? "" : s.toString();
    }

    public static int intValue(Object o) {
        return intValue(o, 0);
    }

    /** A Number gives its int value; a String or UTF-8 bytes are parsed; else def. */
    public static int intValue(Object o, int def) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        String s = o instanceof byte[] ? utf8String((byte[]) o, null) : o instanceof String ? (String) o : null;
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean bitTest(int value, int bit) {
        return (value & (1 << bit)) != 0;
    }

    public static String concatStrings(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static boolean existClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** A new instance through the public no-argument constructor; null on any failure. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (Throwable e) {
            Logger.e(e, "can't create %s", className);
            return null;
        }
    }

    public static byte[] getBytes(String s) {
        return utf8_encode(s);
    }

    public static byte[] utf8_encode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes(UTF8);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String utf8_decode(Object o) {
        return objectToString(o);
    }

    public static String utf8String(byte[] data, String def) {
        if (data == null) {
            return def;
        }
        try {
            return new String(data, UTF8);
        } catch (UnsupportedEncodingException e) {
            return def;
        }
    }

    /** Script values to text: bytes are UTF-8, null stays null. */
    public static String objectToString(Object o) {
        if (o instanceof byte[]) {
            return utf8String((byte[]) o, null);
        }
        return o == null ? null : o.toString();
    }

    public static String toString(Object[] array) {
        return Arrays.toString(array);
    }

    public static String toString(Object o, String def) {
        return o == null ? def : o.toString();
    }

    /** A safe get: null for a null list or an index out of range. */
    public static Object sget(List<?> list, int index) {
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    public static int sgetInt(List<?> list, int index) {
        return intValue(sget(list, index));
    }

    public static synchronized byte[] acquireBytes(int minSize) {
        for (int i = 0; i < bytePool.size(); i++) {
            if (bytePool.get(i).length >= minSize) {
                return bytePool.remove(i);
            }
        }
        return new byte[minSize];
    }

    public static synchronized void releaseBytes(byte[] buf) {
        if (buf != null && bytePool.size() < 8) {
            bytePool.add(buf);
        }
    }

    public static synchronized StringBuilder acquireStringBuilder(int capacity) {
        if (builderPool.isEmpty()) {
            return new StringBuilder(capacity);
        }
        StringBuilder b = builderPool.remove(builderPool.size() - 1);
        b.ensureCapacity(capacity);
        return b;
    }

    /** Returns the builder's text and puts it back in the pool, cleared. */
    public static synchronized String releaseStringBuilder(StringBuilder b) {
        String s = b.toString();
        b.setLength(0);
        if (builderPool.size() < 8) {
            builderPool.add(b);
        }
        return s;
    }

    /** Removes the entries whose reference has been cleared. */
    public static void clearReferences(Map<?, ? extends Reference<?>> map) {
        for (Iterator<? extends Reference<?>> it = map.values().iterator(); it.hasNext();) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }

    /** Drops the pools. */
    public static synchronized void clear() {
        bytePool.clear();
        builderPool.clear();
    }
}
