package com.jalvedex.core;

import java.util.Vector;

/**
 * Receives the server messages it registered for; data.get(0) is the command code.
 */
public interface CommandHandler {
    void handleServerResponse(Vector<Object> data);
}
