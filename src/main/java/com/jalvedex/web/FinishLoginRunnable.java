/*
 * Task that closes the login activity when it is run.
 */
package com.jalvedex.web;

import com.jalvedex.core.ActivityLauncher;

final class FinishLoginRunnable implements Runnable {
    FinishLoginRunnable() {
    }

    @Override
    public final void run() {
        ActivityLauncher.finishLoginActivity();
    }
}
