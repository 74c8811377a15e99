/*
 * Request object for a low-level API call. It holds a JSON payload whose "api" key names the
 * endpoint, extra parameters added through chained put calls, and an optional delegate that
 * receives either the failure detail or the JSON response. cancel marks the query and drops the
 * delegate, so code holding the query can test isCanceled and will find no delegate left to call.
 */
package com.jalvedex.social;

import com.jalvedex.core.ImageUtils;
import com.jalvedex.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过PPYSocial.query(PPYSocialQuery)提交的底层API查询
 */
public class PPYSocialQuery {

	private boolean canceled = false;

	protected JSONObject payload;

	protected QueryDelegate queryDelegate;

	/**
	 * Leaves payload null; getAPI copes with that, but put and getPayloadString need payload to be
	 * set first.
	 */
	public PPYSocialQuery() {
	}

	/**
	 * @param api : end point of this api call
	 */
	public PPYSocialQuery(String api) {
		this(api, null);
	}

	/**
	 * queryDelegate called when response returned to this query
	 * @param api : end point of this api call
	 */
	public PPYSocialQuery(String api, QueryDelegate queryDelegate) {
		this.payload = new JSONObject();
		this.queryDelegate = queryDelegate;
		// With a null api this put is skipped, so getAPI then returns optString's empty string
		// rather than null.
		put("api", api);
	}

	/**
	 * 取消这个查询
	 */
	public void cancel() {
		canceled = true;
		queryDelegate = null; // 释放回调引用
	}

	/**
	 * 当前API调用的结束点
	 * @return
	 */
	public String getAPI() {
		return (payload == null ? null : payload.optString("api"));
	}

	public String getPayloadString() {
		return payload.toString();
	}

	/**
	 * @return this queryDelegate
	 */
	public QueryDelegate getQueryDelegate() {
		return queryDelegate;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public PPYSocialQuery put(String key, int value) {
		try {
			payload.put(key, value);
		} catch (JSONException e) {
			Logger.w("failed to put int value %d for key %s: %s", value, key, e);
		}
		return this;
	}

	public PPYSocialQuery put(String key, String value) {
		// Null strings and byte arrays are skipped rather than stored, so the key stays absent;
		// int values are always stored.
		if (value != null) {
			try {
				payload.put(key, value);
			} catch (JSONException e) {
				Logger.w("failed to put string value %s for key %s: %s", value, key, e);
			}
		}
		return this;
	}

	public PPYSocialQuery put(String key, byte[] value) {
		if (value != null) {
			try {
				// The bytes are stored as the string produced by ImageUtils.encoder.
				payload.put(key, ImageUtils.encoder.encode(value));
			} catch (JSONException e) {
				Logger.w("failed to put bytes value %s for key %s: %s", value, key, e);
			}
		}
		return this;
	}

	public PPYSocialQuery setQueryDelegate(QueryDelegate queryDelegate) {
		this.queryDelegate = queryDelegate;
		return this;
	}
	
	/**
	 * 内部接口queryDelegate
	 */
	public static interface QueryDelegate {
		/**
		 * 异常响应
		 * @param query
		 * @param errorDetail
		 */
		void onQueryFailed(PPYSocialQuery query, String errorDetail);

		/**
		 * 正常响应
		 * @param query
		 * @param response
		 */
		void onQueryResponse(PPYSocialQuery query, JSONObject response);
	}

}
