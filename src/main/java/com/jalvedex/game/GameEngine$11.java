package com.jalvedex.game;

import android.content.DialogInterface;

import java.util.Vector;

/**
 * Forwards the click to the script callback as (alerts[0], tj, alerts[ti]); with a null callback
 * the click does nothing.
 */
class GameEngine$11 implements DialogInterface.OnClickListener {
    final GameEngine engine;
    final ObjNative cb;
    final Vector alerts;
    final int tj;
    final int ti;

    GameEngine$11(GameEngine engine, ObjNative cb, Vector alerts, int tj, int ti) {
        this.engine = engine;
        this.cb = cb;
        this.alerts = alerts;
        this.tj = tj;
        this.ti = ti;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (this.cb != null)
            this.engine.callfunc(this.cb, new Object[] { this.alerts.get(0), Integer.valueOf(this.tj), this.alerts.get(this.ti) });
    }
}
