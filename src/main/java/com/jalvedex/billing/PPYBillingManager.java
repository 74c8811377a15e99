/*
 * Holds a lazily created, process-wide billing object: PPYBilling when the class
 * android.content.IntentSender exists, otherwise the no-op PPYBilling15. getBilling creates it on
 * first use, and destroy cleans it and clears it, so the next call builds a new one.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.Logger;
import com.jalvedex.core.StringUtils;

public class PPYBillingManager {

	private static PPYBilling15 billing;

	private PPYBillingManager() {
	}

	public static void destroy() {
		billing.clean();
		billing = null;
	}

	public static PPYBilling15 getBilling() {
		initialize(AppFacade.getApplicationContext());
		return billing;
	}

	public static void initialize(Context context) {
		try {
			if (billing == null) {
				boolean useFallback = true;

				if (StringUtils.existClass("android.content.IntentSender")) {
					billing = new PPYBilling(context);
					useFallback = false;
				}

				if (useFallback)
					billing = new PPYBilling15();
			}
		} catch (Exception e) {
			Logger.e(e, "Failed to initialize billing");
		}
	}
}
