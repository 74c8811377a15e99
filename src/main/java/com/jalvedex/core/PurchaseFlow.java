/*
 * Starts a payment by fetching the user's balance and the list of purchasable items for this
 * package. A progress dialog stays up until the reply arrives. connectionFinished compares the
 * balance with the payment's price. If the balance covers the price, a web purchase dialog or a
 * payment dialog opens, chosen by useWebFlow. If it does not, a plain purchase dialog opens, or
 * one offering a single item from the list. Failures go to the payment's delegate.
 */
package com.jalvedex.core;

import android.app.ProgressDialog;
import android.content.Context;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYSNSRegion;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseFlow implements UrlConnection.UrlConnectionListener {
	
	private int papayas;
	private PPYPayment payment;
	private Context ctx;
	private ProgressDialog progressDialog;
	private boolean useWebFlow;
	
	public PurchaseFlow(Context context, PPYPayment createPayment, boolean useWebFlow) {
		 super();
		this.ctx = context;
	     this.payment = createPayment;
	     this.useWebFlow = useWebFlow;
         // The spinner is indeterminate and cancellable; both connection callbacks dismiss it.
         this.progressDialog = ProgressDialog.show(context, "", AppFacade.getString("web_loading"), true, true);
         URL url = JsonApi.createURL("json_get_credit_and_iab_list?identifier=" 
        		 					+ AppFacade.getApplicationContext().getPackageName()
        		 					+ "&version=178");
         ConnectionRequest request = new ConnectionRequest(url, false);
         request.setDelegate(this);
         request.start(true);
	}
	
	private boolean isSpreadWrong(JSONArray spreadList) {
		if(spreadList == null || spreadList.length() == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public void connectionFailed(UrlConnection connection, int status) {
		// Toast length 1 is Toast.LENGTH_LONG; the status is passed to the payment delegate when
		// there is one.
		this.progressDialog.dismiss();
		String failPayText = AppFacade.getString("toast_failpay");
		UiUtils.showToast(failPayText, 1);
		Logger.w("connectionFailed: %d", status);
		if (payment.getDelegate() != null)
			payment.getDelegate().onPaymentFailed(payment, status, null);

	}
	
	public void connectionFinished(UrlConnection connection) {
		
		try {
			this.progressDialog.dismiss();
	        ActivityLauncher.hideAllOverlayDialogs();
			
			String json = new String(connection.getData());
	         JSONObject data = new JSONObject(json);
	         int papaya = data.getInt("papayas");
	         // A negative balance is treated as 0, so -5 becomes 0.
	         this.papayas = papaya >= 0 ? data.getInt("papayas") : 0;
	         // getJSONArray throws JSONException when iab_list is missing, and the catch below
	         // handles it.
	         JSONArray spreadlist = data.getJSONArray("iab_list");
	         
	         // A balance equal to the price is enough.
	         if(this.papayas >= this.payment.getPapayas()) {
	             if(this.useWebFlow) {
	                final PapayaPurchaseDialog purchaseDialog = new PapayaPurchaseDialog(this.ctx, this.payment, this.papayas);
	                UiUtils.runInHandlerThread(new Runnable() {
			            public final void run() {
			                purchaseDialog.show();
			          }
			        });
	             }
	             else {
	                final PapayaPaymentDialog paymentDialog = new PapayaPaymentDialog(this.ctx, this.payment, this.papayas);
	                UiUtils.runInHandlerThread(new Runnable() {
				     public final void run() {
				    	 paymentDialog.show();
					 }
				 });
	             }
	         }
	         else {
	            // Without a usable item list, or in the CHINA region, the plain dialog opens with
	            // only the balance.
	            if(this.isSpreadWrong(spreadlist) || SocialManager.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA) {
	                final PaymentPurchaseDialog plainDialog = new PaymentPurchaseDialog(this.ctx, this.payment, this.papayas);
	                UiUtils.runInHandlerThread(new Runnable() {
			            public final void run() {
			            	plainDialog.show();
		            	}
		            });
	            }
	            else {
	                // offer the first item that covers the missing amount, or else the last one
	                int index = 0;
	                // The list is non-empty here, so the loop always shows one dialog and then
	                // breaks. With balance 30, price 100 and items of 50 and 100: 50+30=80 is not
	                // over 100 and is skipped, and 100+30=130 picks the item of 100. If no item is
	                // enough, the last index fails the length check and that item is chosen.
	                while(index < spreadlist.length()) {
	                	JSONObject jobject = spreadlist.getJSONObject(index);
	                	if(jobject.getInt("papayas") + this.papayas <= this.payment.getPapayas()) {
	                		if(index + 1 != spreadlist.length()) {
	                			++index;
	                			continue;
	                		}
	                	}

	                	final PaymentPurchaseDialog itemDialog = new PaymentPurchaseDialog(this.ctx, this.payment, jobject.getInt("papayas"), jobject.getString("item"), this.papayas);
	                    UiUtils.runInHandlerThread(new Runnable() {
			                public final void run() {
			                	itemDialog.show();
		                    }
		                });
	                    break;
	                }
	            }
	        }
	    }
		catch(JSONException e) {
			// Parse errors print a trace and fail the payment. The spinner is already gone and the
			// user sees no toast.
			e.printStackTrace();
			// Parse failures are reported with status 0.
			if (payment.getDelegate() != null)
				payment.getDelegate().onPaymentFailed(payment, 0, null);
		}
	}
}
