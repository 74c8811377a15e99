/*
 * Carries a package name to AppManager.launchApplication, which only logs when that package has no
 * launch intent.
 */
package com.jalvedex.web;

import com.jalvedex.service.AppManager;

final class LaunchAppRunnable implements Runnable {
    private String appName;

    LaunchAppRunnable(String appName) {
        this.appName = appName;
    }

    @Override
    public final void run() {
        AppManager.launchApplication(this.appName);
    }
}
