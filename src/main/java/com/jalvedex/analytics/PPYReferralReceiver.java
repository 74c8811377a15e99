package com.jalvedex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.core.Logger;

/**
 * Keeps the install referrer the market broadcasts. No server in this build takes a referrer
 * report, so sendReferrerReport only logs a stored one.
 */
public class PPYReferralReceiver extends BroadcastReceiver {
    private static final String PREFS = "ppy_referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences(PREFS, 0).edit().putString("referrer", referrer).commit();
        }
    }

    public static void sendReferrerReport(Context ctx) {
        String referrer = ctx.getSharedPreferences(PREFS, 0).getString("referrer", null);
        if (referrer != null) {
            Logger.i("install referrer: %s", referrer);
        }
    }
}
