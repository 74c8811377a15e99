package com.jalvedex.core;

import android.app.Application;

/** Start-up step of the statistics (see StatsTracker). */
public final class StatsManager {
    private static Application application;

    private StatsManager() {
    }

    public static void initialize(Application app) {
        application = app;
    }
}
