package com.jalvedex.core;

/**
 * Tells cache URIs (served from the web cache directory) from other URLs.
 */
public final class ContentUrl {
    private ContentUrl() {
    }

    public static boolean isContentUrl(String url) {
        return url != null && url.startsWith(CacheScheme.PREFIX);
    }
}
