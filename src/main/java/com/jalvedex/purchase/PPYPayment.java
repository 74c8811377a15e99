package com.jalvedex.purchase;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One payment asked of the player. Name, description, price in papayas, extra data and delegate
 * are fixed at construction; the icon, transaction id and receipt are filled in later.
 */
public class PPYPayment {
	private CharSequence name;
	private CharSequence description;
	private int papayas;
	private JSONObject extra;
	private PPYPaymentDelegate delegate;

	private int iconID = 0;
	private Drawable iconDrawable;
	private String iconURL;
	private String transactionID;
	private String receipt;

	public PPYPayment(CharSequence name, CharSequence description, int papayas, JSONObject extra, PPYPaymentDelegate delegate) {
		this.name = name;
		this.description = description;
		this.papayas = papayas;
		this.extra = extra;
		this.delegate = delegate;
	}

	public CharSequence getName() {
		return name;
	}

	public int getPapayas() {
		return papayas;
	}

	public PPYPaymentDelegate getDelegate() {
		return delegate;
	}

	public int getIconID() {
		return iconID;
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	/**
	 * The payment as sent to the verify server: name, description, papayas and extra when set.
	 */
	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name == null ? null : name.toString());
			json.put("description", description == null ? null : description.toString());
			json.put("papayas", papayas);
			json.putOpt("extra", extra);
		} catch (JSONException e) {
			// keys are never null
		}
		return json;
	}
}
