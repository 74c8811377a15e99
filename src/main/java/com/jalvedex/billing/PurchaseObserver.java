/*
 * Base for a billing listener: a subclass implements the four callbacks for support, purchase
 * state changes and the answers to purchase and restore requests, and the context given to the
 * constructor stays in a protected field for the subclass to use.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.billing.BillingService.RequestPurchase;
import com.jalvedex.billing.BillingService.RestoreTransactions;
import com.jalvedex.billing.Consts.PurchaseState;
import com.jalvedex.billing.Consts.ResponseCode;

/**
 * Receives the billing service's answers, on the main thread.
 */
public abstract class PurchaseObserver {
	protected Context context;

	public PurchaseObserver(Context context) {
		this.context = context;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, String orderId, long purchaseTime);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);
}
