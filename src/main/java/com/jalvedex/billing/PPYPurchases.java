/*
 * Represents one server verification request: a URL plus a secret that serves as its database key.
 * One constructor rebuilds it from a saved row. The other builds JSON holding the signed data, the
 * signature and the pending payments, encrypts it and places it in a json_iab_verify URL.
 */
package com.jalvedex.billing;

import android.net.Uri;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.core.JsonApi;
import com.jalvedex.core.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONStringer;

public class PPYPurchases {
	private URL url;
	private long secret;
	
	public PPYPurchases(String url, long secret) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.secret = secret;
	}
	
	public PPYPurchases(String body, String sig, HashMap details) {
		JSONStringer json = new JSONStringer();
		try {
			json.object();
			json.key("data").value(body);		
			json.key("signature").value(sig);
			
			if (details != null) {
				JSONStringer detailJson = new JSONStringer();
				detailJson.object();
				Set<String> keys = details.keySet();
				Iterator<String> it = keys.iterator();
				while(it.hasNext()){
					String key = it.next();
			        PPYPayment item = (PPYPayment)details.get(key);
			        detailJson.key(key).value(item.getJson());
				}
				// The secret is the current time in milliseconds and is set only when details is
				// non-null; otherwise it stays 0.
				secret = System.currentTimeMillis();
				detailJson.key("secret").value(secret);
				detailJson.endObject();
				
				json.key("payments").value(detailJson);
			}
			json.endObject();
						
			String ret = JsonApi.encrypt(json.toString());
			url = JsonApi.createURL("json_iab_verify?x=" + Uri.encode(ret));
		} catch (JSONException e) {
			Logger.e(e, "Failed to construct Purchase Object");
		}
	}
	
	public URL getURL() {
		return url;
	}
	
	public long getSecret() {
		return secret;
	}
}
