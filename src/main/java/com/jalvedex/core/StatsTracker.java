package com.jalvedex.core;

/**
 * Page views and events for the analytics service. That service is not part of this build, so
 * they are only logged.
 */
public final class StatsTracker {
    private StatsTracker() {
    }

    public static void trackPageView(String page) {
        Logger.d("track page %s", page);
    }

    public static void trackEvent(String category, String action, String label, int value) {
        Logger.d("track event %s/%s/%s/%d", category, action, label, value);
    }
}
