package com.jalvedex.core;

/**
 * Marker: a connection listener that implements it is called back on the main thread.
 */
public interface ActivityCallback {
}
