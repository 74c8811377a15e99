package com.jalvedex.web;

import com.jalvedex.core.StatsTracker;

final class TrackPageViewRunnable implements Runnable {
    private String pageName;

    TrackPageViewRunnable(String pageName) {
        this.pageName = pageName;
    }

    @Override // java.lang.Runnable
    public final void run() {
        StatsTracker.trackPageView(this.pageName);
    }
}
