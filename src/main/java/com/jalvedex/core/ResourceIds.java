package com.jalvedex.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

/**
 * Resource ids looked up by name in the app's package. Every lookup gives 0 when the resource is
 * missing or before setup.
 */
public final class ResourceIds {
    private static Resources resources;
    private static String packageName;
    /** Told the result of request code 8 (WebActivity). */
    public static ActivityResultCallback activityCallback;

    public interface ActivityResultCallback {
        void onActivityFinished(int resultCode, Intent data);
    }

    public static final class Initializer {
        public static void initialize(Application app) {
            if (resources == null) {
                setup(app);
            }
        }
    }

    private ResourceIds() {
    }

    public static void setup(Context ctx) {
        resources = ctx.getResources();
        packageName = ctx.getPackageName();
    }

    private static int lookup(String name, String type) {
        if (resources == null || name == null) {
            return 0;
        }
        return resources.getIdentifier(name, type, packageName);
    }

    public static int id(String name) {
        return lookup(name, "id");
    }

    public static int layoutID(String name) {
        return lookup(name, "layout");
    }

    public static int stringID(String name) {
        return lookup(name, "string");
    }

    public static int drawableID(String name) {
        return drawableID(name, true);
    }

    /** With log set, a missing drawable is logged. */
    public static int drawableID(String name, boolean log) {
        int id = lookup(name, "drawable");
        if (id == 0 && log) {
            Logger.w("drawable not found: " + name);
        }
        return id;
    }

    public static int styleID(String name) {
        return lookup(name, "style");
    }
}
