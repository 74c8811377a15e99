package com.jalvedex.core;

/**
 * Told by the message bus when its socket channel comes up or goes down.
 */
public interface ConnectionListener {
    void onConnectionEstablished();

    void onConnectionLost();
}
