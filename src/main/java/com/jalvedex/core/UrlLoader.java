package com.jalvedex.core;

/**
 * Prepares the start URL of the external payment page. Nothing needs preparing: it is finished at
 * once and gives no URL, so the page keeps the one its activity was started with.
 */
public final class UrlLoader {
    public UrlLoader() {
    }

    public boolean isInitFinish() {
        return true;
    }

    public String getUrl() {
        return null;
    }
}
