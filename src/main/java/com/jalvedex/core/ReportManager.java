package com.jalvedex.core;

import android.app.Application;

/** Start-up step of the crash reports; the report service is not part of this build. */
public final class ReportManager {
    private static Application application;

    private ReportManager() {
    }

    public static void initialize(Application app) {
        application = app;
    }
}
