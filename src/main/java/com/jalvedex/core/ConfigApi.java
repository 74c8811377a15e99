/*
 * Declares calls for a connection test, API configuration, supported languages and asynchronous
 * OAuth request and access tokens, each returning nothing.
 */
package com.jalvedex.core;

import twitter4j.auth.RequestToken;

public interface ConfigApi {
	void test();
	void getAPIConfiguration();
	void getLanguages();
	void asyncGetOAuthRequestToken(String callbackURL);
	void asyncGetOAuthAccessToken(RequestToken token, String verifier);
}
