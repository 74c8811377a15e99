package com.jalvedex.core;

import android.util.Log;

/**
 * Static log helper. One line per call under one tag; never throws, since it is called from catch
 * blocks everywhere. Without arguments the message is logged as given, so a stray '%' is harmless.
 */
public final class Logger {
    private static final String TAG = "jalvedex";

    private Logger() {
    }

    public static void d(String fmt, Object... args) {
        log(Log.DEBUG, null, fmt, args);
    }

    /** A debug-time warning: logged at warning level. */
    public static void dw(String fmt, Object... args) {
        log(Log.WARN, null, fmt, args);
    }

    public static void i(String fmt, Object... args) {
        log(Log.INFO, null, fmt, args);
    }

    public static void w(String fmt, Object... args) {
        log(Log.WARN, null, fmt, args);
    }

    public static void w(Throwable t, String fmt, Object... args) {
        log(Log.WARN, t, fmt, args);
    }

    public static void e(String fmt, Object... args) {
        log(Log.ERROR, null, fmt, args);
    }

    public static void e(Throwable t, String fmt, Object... args) {
        log(Log.ERROR, t, fmt, args);
    }

    private static void log(int level, Throwable t, String fmt, Object[] args) {
        try {
            String msg = message(fmt, args);
            if (t != null) {
                msg = msg + '\n' + Log.getStackTraceString(t);
            }
            Log.println(level, TAG, msg);
        } catch (Throwable ignore) {
            // logging must never break the caller
        }
    }

    private static String message(String fmt, Object[] args) {
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(java.util.Locale.US, fmt, args);
        } catch (Exception e) {
            return fmt + ' ' + java.util.Arrays.deepToString(args);
        }
    }
}
