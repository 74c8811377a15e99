/*
 * Provides the no-op billing implementation that PPYBillingManager uses when PPYBilling cannot be
 * used, and the base class whose methods PPYBilling overrides. Each method here does nothing or
 * returns false or null, except the three-argument purchase, which shows the bill_nopurchase
 * string.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.core.ActivityLauncher;
import com.jalvedex.core.AppFacade;

import java.util.ArrayList;
import java.util.Vector;

public class PPYBilling15 {
	public void initPurchaseDB(int appId) {}
	
	/**
	 * Does not delegate to the three-argument version, so calling it shows no message.
	 */
	public void purchase(Context context, Object listener) {}
	
	public void clean() {}
	
	public void sendItemsRequest() {}
	
	public void setItems(Vector items) {}
	
	public boolean billingSupported() {
		return false;
	}
	
	public boolean checkSupport() {
		return false;
	}
	
	public String getItemId(String productId) {
		return null;
	}
	
	public void purchase(Context context, Object listener, String productId) {
		ActivityLauncher.showInfo(AppFacade.getString("bill_nopurchase"));
	}
	
	public void verifyPurchases(String body, String sig, ArrayList productids) {}
	
	public void setPurchaseDetail(String orderId, PPYPayment payment) {}
	
	public synchronized void register(Object listener) {}
	
	public synchronized void unregister(Object listener) {}
	
	public PurchaseObserver getObserver() {
		return null;
	}
}
