/*
 * Holder for an engine callback function, a request ID and a param. Its fields are set directly.
 */
package com.jalvedex.core;

import com.jalvedex.game.ObjNative;

public final class PendingCallback {
    public ObjNative func;
    public int id;
    public Object param;

    PendingCallback() {}
}
