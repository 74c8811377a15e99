package com.jalvedex.offer;

import android.content.Context;

import com.jalvedex.core.Logger;

/**
 * Stand-in for the offers list of the offer SDK. It records and logs the call, shows nothing and
 * reaches no network.
 */
public class PPYOffers {
	/** The argument of the last show call, null before any. */
	public static String lastShown;

	public static void show(Context context, String offerKey) {
		lastShown = offerKey;
		Logger.i("offers shown: %offerKey", offerKey);
	}
}
