package com.jalvedex.core;

/**
 * The URI prefix under which files of the web cache directory are served to web views by the
 * content provider; the rest of such a URI is a file name in that directory.
 */
public final class CacheScheme {
    public static final String PREFIX = "content://com.jalvedex.gamesdk.cache/";

    private CacheScheme() {
    }
}
