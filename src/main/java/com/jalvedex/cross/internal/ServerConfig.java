package com.jalvedex.cross.internal;

/**
 * The cross-promotion server and what its token reply hands out.
 */
public class ServerConfig {
	public static String HOST = "http://connect.sdkhost.example:8080";

	public static String bannerUrl;
	public static String panelUrl;
	public static String token;
	public static String jsonPanelUrl;
	public static int timeout;
}
