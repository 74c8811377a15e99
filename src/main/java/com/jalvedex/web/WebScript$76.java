package com.jalvedex.web;

import com.jalvedex.core.StatsTracker;

final class TrackEventRunnable implements Runnable {
    private String action;
    private String category;
    private String label;
    private int value;

    TrackEventRunnable(String category, String action, String label, int value) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        StatsTracker.trackEvent(this.category, this.action, this.label, this.value);
    }
}
