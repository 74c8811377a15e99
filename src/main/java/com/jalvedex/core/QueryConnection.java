/*
 * Sends a PPYSocialQuery's payload to the query endpoint as a JSON request, acting as its own
 * connection listener. The outcome goes back to the query's delegate. isExpired lets the caller
 * drop the request once the query is canceled or it has lived too long.
 */
package com.jalvedex.core;

import com.jalvedex.social.PPYSocialQuery;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class QueryConnection extends ConnectionRequest implements
		UrlConnection.UrlConnectionListener, ActivityCallback {
	private PPYSocialQuery query;
	private long startTime = System.currentTimeMillis();

	public QueryConnection(PPYSocialQuery query) {
		this.query = query;

		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("payload", query.getPayloadString());
		String content = JsonApi.compositeUrl("query", params);
		url = JsonApi.createURL(content, PapayaConfig.defaultWebUrl);

		jsonResponse = true;
		setDelegate(this);
	}

	@Override
	public final void connectionFailed(UrlConnection connection, int errorCode) {
		PPYSocialQuery.QueryDelegate queryDelegate = query.getQueryDelegate();
		if (queryDelegate != null)
			queryDelegate.onQueryFailed(query, null);
	}

	@Override
	public final void connectionFinished(UrlConnection connection) {
		PPYSocialQuery.QueryDelegate queryDelegate = query.getQueryDelegate();
		if (queryDelegate != null) {
			JSONObject response = JsonApi.parseJsonObject(StringUtils.utf8String(
					connection.getData(), "{}"));
			// Only status 1 counts as success. A missing status reads as 0 and goes to
			// onQueryFailed with the reply's error text.
			int code = JsonApi.getJsonInt(response, "status", 0);
			if (code == 1)
				queryDelegate.onQueryResponse(query, response);
			else
				queryDelegate.onQueryFailed(query, JsonApi.getJsonString(response, "error"));
		}
	}

	public final boolean isExpired() {
		// The clock starts at construction. Created at time t in milliseconds, the request counts
		// as expired from t + 45001 on, or at once if the query is canceled.
		return query.isCanceled() || System.currentTimeMillis() - startTime > 45000L;
	}
}
