/*
 * Shows a script alert dialog on the thread that runs it: alertdata holds the id at 0, the message
 * at 1, the icon at 2 and up to three button labels at 3 to 5. A pressed button calls the script
 * function "alertClicked" through the engine with the id, the button's number and its raw label.
 */
package com.jalvedex.game;

import android.content.DialogInterface;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.StringUtils;
import com.jalvedex.view.CustomDialog;

import java.util.Vector;

class ShowAlertTask implements Runnable {
  final GameEngine engine;
  /**
   * Held by reference and read again at click time, so the script gets whatever the Vector holds
   * then.
   */
  final Vector alertdata;

  ShowAlertTask(GameEngine engine, Vector alertdata) {
    this.engine = engine;
    this.alertdata = alertdata;
  }

  public void run() {
    CustomDialog dialog = new CustomDialog.Builder(this.engine.context).setTitle(AppFacade.getString("note")).setIcon(StringUtils.intValue(this.alertdata.get(2))).setMessage(StringUtils.utf8_decode(this.alertdata.get(1))).create();
    for (int i = 3; ; i++) {
      // Stops at index 6 or at the end of the data, so there are at most three buttons; with only
      // three entries the dialog shows with no buttons.
      if (i >= Math.min(this.alertdata.size(), 6)) {
        dialog.show();
        return;
      }
      // Per-button copy for the listener, which reports labelIndex - 3, e.g. the label at 4 reports 1.
      final int labelIndex = i;
      if (i == 3) {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, StringUtils.utf8_decode(this.alertdata.get(i)), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // engine.call skips the script and returns null while no script runs, as after
            // cleanup.
            engine.call("alertClicked", new Object[] { alertdata.get(0), Integer.valueOf(labelIndex - 3), alertdata.get(labelIndex) });
          }
        });
      } else if (i == 4) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, StringUtils.utf8_decode(this.alertdata.get(i)), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            engine.call("alertClicked", new Object[] { alertdata.get(0), Integer.valueOf(labelIndex - 3), alertdata.get(labelIndex) });
          }
        });
      } else if (i == 5) {
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, StringUtils.utf8_decode(this.alertdata.get(i)), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            engine.call("alertClicked", new Object[] { alertdata.get(0), Integer.valueOf(labelIndex - 3), alertdata.get(labelIndex) });
          }
        });
      }
    }
  }
}
