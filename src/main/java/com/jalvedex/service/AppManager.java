package com.jalvedex.service;

import android.app.Application;
import android.content.Intent;

import com.jalvedex.core.Logger;

/** Starts other installed apps for the pages. */
public final class AppManager {
    private static Application application;

    private AppManager() {
    }

    public static void initialize(Application app) {
        application = app;
    }

    /** Starts the app of that package; without a launch intent it only logs. */
    public static void launchApplication(String appName) {
        Intent intent = application != null && appName != null
                ? application.getPackageManager().getLaunchIntentForPackage(appName) : null;
        if (intent == null) {
            Logger.w("Can't launch %s", appName);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }
}
