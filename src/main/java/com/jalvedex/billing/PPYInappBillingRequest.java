/*
 * Wraps a PPYPurchases as a connection request for its verification URL that requires a session
 * id, so the reply handler can recover the purchase and its secret.
 */
package com.jalvedex.billing;

import com.jalvedex.core.ConnectionRequest;

public class PPYInappBillingRequest extends ConnectionRequest {
	private PPYPurchases purchase;
	
	public PPYInappBillingRequest(PPYPurchases purchase) {
		super(purchase.getURL(), false);
		this.purchase = purchase;
		this.setRequireSid(true);
	}

	public PPYPurchases getPurchase() {
		return purchase;
	}
}
