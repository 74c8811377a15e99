/*
 * Service that runs when a notification is acted on: it clears notifications, stops itself and
 * brings the game forward. If a CanvasActivity is found, it relaunches the entry activity and
 * dispatches the engine's pending callback for the notification id. Otherwise it starts the game
 * activity fresh. onBind returns null, so the service can only be started, not bound.
 */
package com.jalvedex.game;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.core.ActivityLauncher;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.Logger;
import com.jalvedex.core.PendingCallback;

public class ResumeGameService extends Service
    {
      public IBinder onBind(Intent intent) {
        return null;
      }

      public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Bundle extras = intent.getExtras();
        // A missing id defaults to 0, which is then looked up like any other id.
        int notificationId = extras.getInt("notification_id", 0);
        try {
          NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
          // cancelAll removes every notification of this app, not only the one tapped. A failure
          // is only logged, so the resume below still happens.
          manager.cancelAll();
        }
        catch (Exception e) {
          Logger.w("Failed in clearNotification:" + e);
        }
        // stopSelf only requests the stop, so the rest of onStart still runs in this call.
        stopSelf();
        CanvasActivity canvasActivity = (CanvasActivity)ActivityLauncher.findActivity(CanvasActivity.class);
        if (canvasActivity != null) {
          // A launcher-style MAIN intent with NEW_TASK is needed to start an activity from this
          // non-activity context.
          Intent launchIntent = new Intent(AppFacade.getApplicationContext(), EntryActivity.class);
          launchIntent.setAction(Intent.ACTION_MAIN);
          launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
          launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          AppFacade.getApplicationContext().startActivity(launchIntent);
          // Guards the static instance and its engine separately, since either may be null even
          // when an activity was found.
          if ((CanvasActivity.instance != null) && (CanvasActivity.instance.engine != null)) {
            PendingCallback pending = CanvasActivity.instance.engine.popNotification(notificationId);
            if ((pending != null) && (pending.func != null)) {
              // The callback receives the pending entry's id and param as its two arguments.
              CanvasActivity.instance.engine.callfunc(pending.func, new Object[] { pending.id, pending.param });
            }
            // Runs whether or not a callback was found.
            CanvasActivity.instance.engine.clearNotification();
          }
        }
        else {
          ActivityLauncher.startGameActivity(AppFacade.getApplicationContext());
        }
      }
    }
