package com.jalvedex.core;

import android.app.Application;

import java.util.List;

/**
 * Holds the web cache (request queue), the game resource cache and the image version cache.
 */
public final class AppContext {
    private static LoginRetryQueue webCache;
    private static SvgCache imageVersion;

    private AppContext() {
    }

    /** Runs after AppFacade has made the new MessageBus, which the SvgCache registers with. */
    public static void initialize(Application app) {
        webCache = new LoginRetryQueue("webcache", app);
        webCache.initialize(app);
        imageVersion = new SvgCache();
    }

    public static LoginRetryQueue getWebCache() {
        return webCache;
    }

    public static ResourceCache getGameCache() {
        return ResourceCache.getInstance();
    }

    public static SvgCache getImageVersion() {
        return imageVersion;
    }

    public static void insertRequests(List<ConnectionRequest> list) {
        webCache.insertRequests(list);
    }

    /** Cancels the web cache's requests and unregisters the version cache; the game cache stays. */
    public static void destroy() {
        if (webCache != null) {
            webCache.clear();
            webCache = null;
        }
        if (imageVersion != null) {
            imageVersion.close();
            imageVersion = null;
        }
    }
}
