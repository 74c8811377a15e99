package com.jalvedex.core;

/**
 * Stand-in for the Tapjoy ad library's connect instance (the offer wall). It records and logs the
 * calls, shows nothing and reaches no network.
 */
public class TapjoyConnector {
	private static TapjoyConnector instance;

	/** The user id last set. */
	public String userID;
	/** How many times the offer wall was asked for. */
	public int offersShown;

	public static synchronized TapjoyConnector getTapjoyConnectInstance() {
		if (instance == null)
			instance = new TapjoyConnector();
		return instance;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void showOffers() {
		offersShown++;
		Logger.i("tapjoy offers for user %s", userID);
	}
}
