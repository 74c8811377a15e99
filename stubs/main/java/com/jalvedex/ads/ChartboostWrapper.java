package com.jalvedex.ads;

import android.app.Application;

/**
 * Stand-in for the start hook of the Chartboost interstitial-ad library: it does nothing and
 * reaches no network.
 */
public class ChartboostWrapper {
	public static void initialize(Application app) {
	}
}
