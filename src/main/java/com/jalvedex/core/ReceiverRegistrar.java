package com.jalvedex.core;

/** Registers run-time receivers; the SDK names none. */
public final class ReceiverRegistrar {
    private ReceiverRegistrar() {
    }

    public static void register() {
    }
}
