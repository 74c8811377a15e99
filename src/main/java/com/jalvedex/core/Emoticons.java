package com.jalvedex.core;

/**
 * The text codes of the 42 emoticons; code i stands for drawable "e" + i.
 */
public final class Emoticons {
    private Emoticons() {
    }

    public static String getEmoticonString(int index) {
        return "[e" + index + "]";
    }
}
