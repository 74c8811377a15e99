package com.jalvedex.core;

/** Holds one reusable StringBuilder. */
public final class StringBuilderHolder {
    private StringBuilder builder = new StringBuilder();

    public StringBuilderHolder() {
    }

    /** Starts over with an empty builder. */
    public void newBuilder() {
        builder.setLength(0);
    }

    public StringBuilder getBuilder() {
        return builder;
    }
}
