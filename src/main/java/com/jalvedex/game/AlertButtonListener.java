package com.jalvedex.game;

import android.content.DialogInterface;

import java.util.Vector;

/**
 * Forwards the click to the script callback as (alerts[0], buttonIndex, alerts[labelIndex]); with
 * a null callback the click does nothing.
 */
class AlertButtonListener implements DialogInterface.OnClickListener {
    final GameEngine engine;
    final ObjNative callback;
    final Vector alerts;
    final int buttonIndex;
    final int labelIndex;

    AlertButtonListener(GameEngine engine, ObjNative callback, Vector alerts, int buttonIndex, int labelIndex) {
        this.engine = engine;
        this.callback = callback;
        this.alerts = alerts;
        this.buttonIndex = buttonIndex;
        this.labelIndex = labelIndex;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (this.callback != null)
            this.engine.callfunc(this.callback, new Object[] { this.alerts.get(0), Integer.valueOf(this.buttonIndex), this.alerts.get(this.labelIndex) });
    }
}
