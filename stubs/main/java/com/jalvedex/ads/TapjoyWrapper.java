package com.jalvedex.ads;

import android.app.Application;

/**
 * Stand-in for the start and stop hooks of the Tapjoy ad library: they do nothing and reach no
 * network.
 */
public class TapjoyWrapper {
	public static void initialize(Application app) {
	}

	public static void destroy() {
	}
}
