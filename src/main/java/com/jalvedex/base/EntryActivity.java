package com.jalvedex.base;

import android.app.ActivityGroup;
import android.app.Application;
import android.os.Bundle;

import com.jalvedex.core.ActivityLauncher;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.GameConfig;
import com.jalvedex.core.PapayaConfig;

/**
 * The launcher. It runs the script update check and opens the game; with a forced update the
 * cache opens the game once the check or the download has ended.
 */
public class EntryActivity extends ActivityGroup {

    /** The SDK tabs: the source's tab, the apps tab and home. */
    public static class TabInfo {
        static String[] names;

        public static void initialize(Application app) {
            names = new String[] { PapayaConfig.defaultTab, PapayaConfig.appsTabName, "home" };
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLauncher.onCreated(this);
        // true: no network, or the check could not be sent
        if (AppContext.getGameCache().checkScriptUpdate() || !GameConfig.forceUpdate) {
            ActivityLauncher.startGameActivity(this);
            finish();
        }
    }

    @Override
    protected void onResume() {
        ActivityLauncher.onResumed(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        ActivityLauncher.onPaused(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ActivityLauncher.onDestroyed(this);
        super.onDestroy();
    }
}
