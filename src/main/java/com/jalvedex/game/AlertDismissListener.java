package com.jalvedex.game;

import android.content.DialogInterface;

import java.util.Vector;

class AlertDismissListener implements DialogInterface.OnDismissListener {
    final GameEngine engine;
    final Vector alerts;

    AlertDismissListener(GameEngine engine, Vector alerts) {
        this.engine = engine;
        this.alerts = alerts;
    }

    /**
     * Runs on every dismissal, pressed or not, removing each non-null button callback from
     * engine.dialog_callbacks so none stays registered.
     */
    public void onDismiss(DialogInterface dialog) {
        // Button entries come in pairs from index 3; the second of each pair is its callback
        int i = 3;
        while (true) {
          if (i >= this.alerts.size())
            return;
          ObjNative callback = (ObjNative)this.alerts.get(i + 1);
          if (callback != null)
            this.engine.dialog_callbacks.remove(callback);
          i += 2;
        }
    }
}
