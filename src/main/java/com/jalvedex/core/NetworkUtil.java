/*
 * Static helpers set up by initialize, which stores the application context and derives three ids:
 * the platform ANDROID_ID, a random UUID kept in the "ppy_device" preferences, and duid, the md5
 * of both joined by "_". The no-argument isNetworkAvailable and supportPicasa depend on that
 * stored context; the other methods take a context from the caller. The two JSON fillers add
 * device facts to a given or new object and log failures rather than throwing.
 */
package com.jalvedex.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Device ids and network state for the SDK core.
 */
public final class NetworkUtil {
    public static String ANDROID_ID;
    /** A random id made on first start and kept in the app's preferences. */
    public static String SECONDARY_DEVICE_ID;
    /** The device's id as the SDK reports it: md5 of both ids. */
    public static String duid;

    private static Context context;

    private NetworkUtil() {
    }

    public static void initialize(Context ctx) {
        // The application context is preferred so that the static field does not keep an activity
        // alive.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences prefs = context.getSharedPreferences("ppy_device", Context.MODE_PRIVATE);
        SECONDARY_DEVICE_ID = prefs.getString("device2", null);
        // The UUID is made only when no stored copy exists, so later starts reuse it and duid
        // stays the same.
        if (SECONDARY_DEVICE_ID == null) {
            SECONDARY_DEVICE_ID = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before initialize returns.
            prefs.edit().putString("device2", SECONDARY_DEVICE_ID).commit();
        }
        // A null ANDROID_ID enters the joined string as the text "null", so duid is still
        // produced.
        duid = ImageUtils.md5(ANDROID_ID + "_" + SECONDARY_DEVICE_ID);
    }

    /** Logs a warning when the app's storage has less than 1 MB free. */
    public static void checkFreeSpace(Context ctx) {
        try {
            StatFs fs = new StatFs(ctx.getFilesDir().getPath());
            // The cast to long comes before the multiply. For example, 600,000 blocks of 4096
            // bytes is 2,457,600,000, which would overflow an int.
            long free = (long) fs.getAvailableBlocks() * fs.getBlockSize();
            if (free < 1024 * 1024) {
                Logger.w("low free space: %d bytes", free);
            }
        } catch (Exception e) {
            Logger.w(e, "can't check free space");
        }
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Before initialize the network counts as available. */
    public static boolean isNetworkAvailable() {
        // Without initialize, context is null, so the check short-circuits to true.
        return context == null || isNetworkAvailable(context);
    }

    /** True when the uploader PicasaUploader starts can be resolved. */
    public static boolean supportPicasa() {
        if (context == null) {
            return false;
        }
        Intent intent = new Intent().setComponent(new ComponentName("com.google.android.apps.uploader",
                "com.google.android.apps.uploader.picasa.PicasaSettingsActivity"));
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    public static JSONObject getSystemInfo(JSONObject target, Context ctx) {
        // The given object is filled in place and returned. If one put throws, the keys already
        // added stay and the rest are skipped.
        JSONObject o = target != null ? target : new JSONObject();
        try {
            o.put("model", Build.MODEL);
            o.put("manufacturer", Build.MANUFACTURER);
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("release", Build.VERSION.RELEASE);
            o.put("locale", Locale.getDefault().toString());
            o.put("density", ctx.getResources().getDisplayMetrics().density);
        } catch (Exception e) {
            Logger.w(e, "can't fill system info");
        }
        return o;
    }

    /** Only facts that need no permission. */
    public static JSONObject getTelephonyInfo(JSONObject target, Context ctx) {
        // Like getSystemInfo, a given target is filled in place; without a TelephonyManager the
        // object comes back without these keys.
        JSONObject o = target != null ? target : new JSONObject();
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                o.put("operator", tm.getNetworkOperatorName());
                o.put("country", tm.getNetworkCountryIso());
            }
        } catch (Exception e) {
            Logger.w(e, "can't fill telephony info");
        }
        return o;
    }
}
