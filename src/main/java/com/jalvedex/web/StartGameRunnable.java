/*
 * Runnable that starts the game activity, passing the application context obtained from AppFacade,
 * each time it runs.
 */
package com.jalvedex.web;

import com.jalvedex.core.ActivityLauncher;
import com.jalvedex.core.AppFacade;

final class StartGameRunnable implements Runnable {
    StartGameRunnable() {
    }

    @Override
    public final void run() {
        ActivityLauncher.startGameActivity(AppFacade.getApplicationContext());
    }
}
