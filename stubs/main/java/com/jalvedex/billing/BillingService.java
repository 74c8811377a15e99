package com.jalvedex.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvedex.billing.Consts.ResponseCode;
import com.jalvedex.billing.Security.VerifiedPurchase;

import java.util.ArrayList;

/**
 * Stand-in for the store's in-app billing service. It binds no service, sends no intent and reaches
 * no network. Billing is unsupported and every purchase request is answered as not made, unless a
 * test's own call sets {@link #supported} / {@link #purchaseResponse} or delivers a signed purchase
 * with {@link #deliverPurchase}. Answers go to the billing observer on the main thread.
 */
public class BillingService {
	/** Whether billing reports itself supported; only a test sets it. */
	public static boolean supported = false;
	/** The answer to a purchase request; only a test sets another one. */
	public static ResponseCode purchaseResponse = ResponseCode.RESULT_SERVICE_UNAVAILABLE;

	/** The context would bind the store's service; the stand-in binds nothing. */
	public BillingService(Context context) {
	}

	public boolean checkBillingSupported() {
		final boolean value = supported;
		post(new Runnable() {
			public void run() {
				PurchaseObserver observer = observer();
				if (observer != null)
					observer.onBillingSupported(value);
			}
		});
		return value;
	}

	/**
	 * Makes no purchase: the observer hears {@link #purchaseResponse} for the item.
	 */
	public boolean requestPurchase(String itemId) {
		final RequestPurchase request = new RequestPurchase(itemId);
		final ResponseCode code = purchaseResponse;
		post(new Runnable() {
			public void run() {
				PurchaseObserver observer = observer();
				if (observer != null)
					observer.onRequestPurchaseResponse(request, code);
			}
		});
		return code == ResponseCode.RESULT_OK;
	}

	public void unbind() {
	}

	/**
	 * Test hook, what the store's purchase-state broadcast would carry: the signed data and its
	 * signature go through Security.verifyPurchase, which sends them to the server to verify.
	 */
	public static ArrayList<VerifiedPurchase> deliverPurchase(String signedData, String signature) {
		return Security.verifyPurchase(signedData, signature);
	}

	private static PurchaseObserver observer() {
		return PPYBillingManager.getBilling() == null ? null : PPYBillingManager.getBilling().getObserver();
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static class RequestPurchase {
		public final String productId;

		public RequestPurchase(String productId) {
			this.productId = productId;
		}
	}

	public static class RestoreTransactions {
	}
}
