package com.jalvedex.core;

import android.app.Application;

/** Start-up step of the background services; the SDK names none, so there is nothing to start. */
public final class ServiceBootstrap {
    private static Application application;

    private ServiceBootstrap() {
    }

    public static void initialize(Application app) {
        application = app;
    }
}
