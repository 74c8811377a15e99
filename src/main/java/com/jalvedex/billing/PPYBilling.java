/*
 * Implements in-app billing on top of BillingService. The nested Observer forwards billing
 * callbacks to this instance, purchase sends a request with the item id that setItems mapped to a
 * product id, and verifyPurchases sends the signed purchase data to the server as a
 * PPYInappBillingRequest whose reply arrives in connectionFinished. Pending payments, stored by
 * setPurchaseDetail, are finished or failed when a server reply or a non-OK purchase response
 * names them. Each verification request is also saved in PPYBillingDatabase until the server
 * answers, and initPurchaseDB resends the saved ones.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.billing.BillingService.RequestPurchase;
import com.jalvedex.billing.BillingService.RestoreTransactions;
import com.jalvedex.billing.Consts.PurchaseState;
import com.jalvedex.billing.Consts.ResponseCode;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.core.ActivityLauncher;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.ConnectionRequest;
import com.jalvedex.core.JsonApi;
import com.jalvedex.core.Logger;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UrlConnection;
import com.jalvedex.web.WebViewController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPYBilling extends PPYBilling15 implements UrlConnection.UrlConnectionListener {
	private BillingService billingService;
	private PPYBillingDatabase database;
	private boolean billingReady = false;
	/**
	 * Maps product id to store item id. It stays empty until setItems runs, and while it is empty
	 * purchase sends the raw product id.
	 */
	private HashMap<String, String> itemIdMap = new HashMap<String, String>();
	/**
	 * Listeners are held weakly so that a registered object can still be collected; entries whose
	 * referent is gone are skipped when notifying.
	 */
	private Vector<WeakReference<Object>> listeners = new Vector<WeakReference<Object>>();
	/**
	 * First product id from the last setItems call; the two-argument purchase uses it.
	 */
	private String defaultItemId = null;
	/**
	 * Keyed by the id given to setPurchaseDetail. connectionFinished looks entries up by the
	 * reply's itemId, and onRequestPurchaseResponse looks them up by product id or by the mapped
	 * item id.
	 */
	private HashMap<String, PPYPayment> pendingPayments = new HashMap<String, PPYPayment>();
	private Observer observer;

    public PPYBilling(Context context) {
    	billingService = new BillingService(context);
    	observer = new Observer(context, this);
    }
    
    /**
     * Holds PPYBilling only through a weak reference, so the observer does not keep it alive;
     * callbacks are dropped once it has been collected.
     */
    class Observer extends PurchaseObserver {
    	private WeakReference<PPYBilling> billingRef;
    	
    	public Observer(Context context, PPYBilling instance) {
			super(context);
			billingRef = new WeakReference<PPYBilling>(instance);
		}
    	
		@Override
		public void onBillingSupported(boolean supported) {
			if (billingRef.get() != null)
				billingRef.get().onBillingSupported(supported);
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, String orderId,
				long purchaseTime) {
			if (billingRef.get() != null)
				billingRef.get().onPurchaseStateChange(purchaseState, itemId, orderId, purchaseTime);
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
			if (billingRef.get() != null)
				billingRef.get().onRequestPurchaseResponse(request, responseCode);
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
			if (billingRef.get() != null)
				billingRef.get().onRestoreTransactionsResponse(request, responseCode);
		}
    	
    }
	public void onBillingSupported(boolean supported) {
		Logger.i("on billing support : %s", supported);
		billingReady = supported;
	}

	public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			String orderId, long purchaseTime) {
	}

	public void onRequestPurchaseResponse(RequestPurchase request,
			ResponseCode responseCode) {
		if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
			ActivityLauncher.showInfo("You've cancled the payment");
		}
		// a purchase that was not made ends its pending payment, kept under its product id
		if (responseCode != ResponseCode.RESULT_OK) {
			// Iterates over a copy of the keys because matching entries are removed inside the
			// loop.
			for (String productId : new ArrayList<String>(pendingPayments.keySet())) {
				// Matches a key equal to the requested id, or a key whose mapped item id equals
				// it; for example, request id "sku1" matches key "gold" when itemIdMap maps gold
				// to sku1.
				if (!productId.equals(request.productId) && !request.productId.equals(getItemId(productId)))
					continue;
				PPYPayment payment = pendingPayments.remove(productId);
				if (payment != null && payment.getDelegate() != null) {
					if (responseCode == ResponseCode.RESULT_USER_CANCELED)
						payment.getDelegate().onPaymentClosed(payment);
					else
						payment.getDelegate().onPaymentFailed(payment, 0, null);
				}
			}
		}
	}

	public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
	}
	
	@Override
	public String getItemId(String productId) {
		if (itemIdMap.containsKey(productId))
			return itemIdMap.get(productId);
		else
			return null;
	}
	
	/**
	 * Only the first call checks support, opens the per-app database and requests the item list.
	 * Every call then resends the saved, unconfirmed verification requests, which needs the
	 * database opened above.
	 */
	@Override
	public void initPurchaseDB(int appId) {
		if (database == null) {
			checkSupport();
			database = new PPYBillingDatabase(appId);
			sendItemsRequest();	
		}
		sendPurchaseRequest();
	}

	@Override
	public boolean billingSupported() {
		return billingReady;
	}
	
	@Override
	public boolean checkSupport() {
		return billingService.checkBillingSupported();
	}
	
	/**
	 * Resets database to null, so a later initPurchaseDB opens it again and requests the items.
	 */
	@Override
	public void clean() {
		listeners.clear();
		pendingPayments.clear();
		billingService.unbind();
		
		if (database != null) {
			database.close();
			database = null;	
		}
	}

	/**
	 * Any existing BillingService is unbound and replaced by one built on the given context.
	 * billingReady comes from the last onBillingSupported callback, so nothing is requested until
	 * that callback has reported true. The listener is registered only when a request is actually
	 * sent.
	 */
	@Override
	public void purchase(Context context, Object listener, String productId) {
		if (billingService != null) {
			billingService.unbind();
			billingService = null;		
		}
		billingService = new BillingService(context);
		
		if (billingReady) {
			register(listener);
			String item = getItemId(productId);
			if (item != null) {
				billingService.requestPurchase(item);
			} else {
				billingService.requestPurchase(productId);
				Logger.d("start purchse with raw itemid :%s", productId);
			}
		} else {
			ActivityLauncher.showInfo("You are not allowed to make payments!");
		}
	}
	
	@Override
	public void purchase(Context context, Object listener) {
		if (defaultItemId != null)
			purchase(context, listener, defaultItemId);
		else
			Logger.w("Cannot find default purchase item.");
	}
	
	@Override
	public synchronized void register(Object listener) {
		for (int i  = 0; i < listeners.size(); i++)
			if (listeners.get(i).get() == listener)
				return;
		listeners.add(new WeakReference<Object>(listener));
	}
	
	/**
	 * Removes only the first entry whose referent is the listener; entries whose referent has been
	 * collected stay in the list.
	 */
	@Override
	public synchronized void unregister(Object listener) {
		for (int i  = 0; i < listeners.size(); i++)
			if (listeners.get(i).get() == listener) {
				listeners.remove(i);
				break;
			}
	}	
	
	/**
	 * Uses this object as delegate, so each reply reaches connectionFinished, which deletes the
	 * saved row after a non-negative status.
	 */
	private void sendPurchaseRequest() {
		PPYPurchases[] list = database.getPurchaseList();
		for (int i = 0; i < list.length; i++) {
			PPYInappBillingRequest request = new PPYInappBillingRequest(list[i]);
			request.setDelegate(this);
			request.start(true);
		}
	}
	
	@Override
	public void sendItemsRequest() {
		if (itemIdMap.size() == 0)
			AppFacade.send(502);		
	}

	@Override
	public void setItems(Vector items) {
		if (items.size() > 1) {
			itemIdMap.clear();
			defaultItemId = null;
			// element 0 is skipped, the rest are product id / item id pairs
			for (int i = 1; i < items.size(); i += 2) {
				StringUtils.sget(items, i);
				itemIdMap.put((String) items.get(i), (String) items.get(i+1));
				if (defaultItemId == null)
					defaultItemId = (String) items.get(i);
			}
		}
	}

	/**
	 * The reply is decrypted and then parsed. With a non-negative status, each payment in state
	 * PURCHASED shows a message and notifies the web listeners. A pending payment under the
	 * entry's itemId is finished if that entry's own status is above 0, receiving its tid and
	 * receipt, and is failed otherwise; either way it is then removed. After the loop the saved
	 * request is deleted by its secret. A JSONException skips this deletion, so initPurchaseDB
	 * sends the request again later.
	 */
	@Override
	public void connectionFinished(UrlConnection conn) {
		ConnectionRequest request = conn.getRequest();
		byte[] bytes = conn.getData();
		String data = JsonApi.decrypt(StringUtils.utf8String(bytes, null));

		JSONObject json = JsonApi.parseJsonObject(data);
		PPYInappBillingRequest bRequest = (PPYInappBillingRequest)request;
		if (json.optInt("status") >= 0) {
			try {
				JSONArray payments = json.getJSONArray("payments");
				for (int i = 0; i < payments.length(); i++) {
		        	JSONObject jsPayment = (JSONObject)payments.get(i);
		        	String productID = jsPayment.optString("orderId");
		        	String itemID = jsPayment.optString("itemId");
		        	int state = jsPayment.getInt("state");
		        	if (PurchaseState.valueOf(state) == PurchaseState.PURCHASED) {
	        			ActivityLauncher.showInfo(AppFacade.getString("bill_purchase") + " " + jsPayment.optString("itemname"));
	        			purchaseFinished(productID, itemID);
	        		}
		        	
		        	if (pendingPayments.containsKey(itemID) && pendingPayments.get(itemID) != null) {		        		
		        		if (jsPayment.optInt("status") > 0) {
	        				PPYPayment payment = pendingPayments.get(itemID);
	        				payment.setTransactionID(jsPayment.optString("tid", null));
	        				payment.setReceipt(jsPayment.optString("receipt", null));
	        				PPYPaymentDelegate delegate = payment.getDelegate();
	        				if (delegate != null) {
	        					delegate.onPaymentFinished(pendingPayments.get(itemID));
		        			}
	        			} else {
	        				PPYPaymentDelegate delegate = pendingPayments.get(itemID).getDelegate();
	        				if (delegate != null)
	        					delegate.onPaymentFailed(pendingPayments.get(itemID), 0, null);
	        			}
		        		pendingPayments.remove(itemID);
		        	}
				}		        
				if (database != null) {
					database.deletePurchase(bRequest.getPurchase().getSecret());
				}
			} catch (JSONException e) {
				Logger.e("failed to finish purchase: %s", e);
			}
		} else {
			if (json.optString("error") != null && json.optString("error").length() > 0)
				ActivityLauncher.showInfo(json.optString("error"));
		}
	}

	@Override
	public void connectionFailed(UrlConnection conn, int errorCode) {
		
	}
	
	/**
	 * Calls transactionFinished(orderId, itemId, 1) in the script of each registered
	 * WebViewController; listeners of other types are not notified.
	 */
	private void purchaseFinished(String productId, String itemId) {
		if (listeners.size() > 0) {
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i).get() != null && listeners.get(i).get() instanceof WebViewController)
					((WebViewController)listeners.get(i).get()).callJS(StringUtils.format("transactionFinished('%s', '%s', %d);", productId, itemId, 1));
			}
		}
	}
		
	private void purchaseFailed(String productId) {
		ActivityLauncher.showInfo(StringUtils.format("Failded to purchase %s, please try again later.", productId));
		if (listeners.size() > 0) {
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i).get() != null && listeners.get(i).get() instanceof WebViewController)
					((WebViewController)listeners.get(i).get()).callJS(StringUtils.format("transactionFailed(%s, %d);", productId, 1));
			}
		}
	}
	
	private void purchaseCancle(String productId) {
		ActivityLauncher.showInfo("You've cancled the payment");
	}
	
	/**
	 * Attaches only those listed ids that have a pending payment. It starts the server request and
	 * saves it, so initPurchaseDB can resend it until a reply with a non-negative status deletes
	 * it.
	 */
	@Override
	public void verifyPurchases(String body, String sig, ArrayList productids) {
		HashMap<String, PPYPayment> details = new HashMap<String, PPYPayment>();
		for (Object str: productids) {
			if (pendingPayments.containsKey(str))
				details.put((String)str, pendingPayments.get(str));
		}

		PPYPurchases purchase = new PPYPurchases(body, sig, details);
		PPYInappBillingRequest request = new PPYInappBillingRequest(purchase);
		request.setDelegate(this);
		request.start(true);
		
		if (database != null)
			database.insertPurchase(purchase);
	}

	/**
	 * A second payment under the same id replaces the first.
	 */
	@Override
	public void setPurchaseDetail(String orderId, PPYPayment payment) {
		pendingPayments.put(orderId, payment);		
	}
	
	@Override
	public PurchaseObserver getObserver() {
		return observer;
	}

}
