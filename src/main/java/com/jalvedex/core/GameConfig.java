/*
 * Loads key/value settings from the game.config asset into static fields. initialize must run
 * before url() or any reader of these fields. A missing base_url, social_key or script_name, or a
 * base_url that JsonApi.createURL rejects, throws IllegalArgumentException and leaves the fields
 * set up to that point. Flags are true only for the exact value "1".
 */
package com.jalvedex.core;

import android.content.Context;

import com.jalvedex.social.PPYSNSRegion;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public final class GameConfig {
	public static String baseUrl;
	public static URL baseUrlValue;
	public static PPYSNSRegion region;
	public static String socialKey;
	public static String scriptName;
	public static String wallpaperSettingsUrl;
	public static String versionCode;
	public static String sourceName;
	public static String customValue;
	public static String tapjoyKey;
	public static String tapjoySecret;
	public static String tapjoyRegister;
	public static String chartboostAppId;
	public static String chartboostAppSignature;
	public static String appfloodKey;
	public static String appfloodSecret;
	public static int orientation = 1;
	/**
	 * Unlike the other flags, this keeps its default when the key is absent from game.config.
	 */
	public static boolean bundleScript = true;
	public static boolean socialGame = false;

	public static boolean forceUpdate = false;

	public static boolean errorIfUpdateFail = false;

	public static boolean skipReg = true;

	public static boolean DEBUG = false;

	/**
	 * Private, so the class is used only through its static members.
	 */
	private GameConfig() {
	};

	public static void initialize(Context context) throws Exception {
		InputStream is = context.getAssets().open("game.config");
		Map<String, String> options = ImageUtils.mapFromStream(is, null);
		baseUrl = options.get("base_url");
		// Only null is rejected here; an empty value is passed on to createURL.
		if (baseUrl == null)
			throw new IllegalArgumentException(
					"invalid game.config, base_url is empty");
		baseUrlValue = JsonApi.createURL(baseUrl);
		if (baseUrlValue == null) {
			throw new IllegalArgumentException(
					"invalid game.config, invalid base_url value: " + baseUrl);
		}
		// The default 1 is handed to StringUtils.intValue along with the raw value.
		orientation = StringUtils.intValue(options.get("orientation"), 1);
		String reg = options.get("region");
		// The match is case-insensitive; any other value, or none, selects GLOBAL.
		if (StringUtils.isEmpty(reg)
				|| !reg.toLowerCase().equals(
						PPYSNSRegion.CHINA.label.toLowerCase()))
			region = PPYSNSRegion.GLOBAL;
		else
			region = PPYSNSRegion.CHINA;
		socialKey = options.get("social_key");
		if (StringUtils.isEmpty(socialKey))
			throw new IllegalArgumentException(
					"invalid game.config, social_key is empty");
		scriptName = options.get("script_name");
		if (StringUtils.isEmpty(scriptName))
			throw new IllegalArgumentException(
					"invalid game.config, script_name is empty");
		// Only the last extension is removed, so "main.js" becomes "main" and "a.b.c" becomes
		// "a.b"; this bare name is used for the asset, the cache key and the download URLs.
		int pos = scriptName.lastIndexOf('.');
		if (pos != -1)
			scriptName = scriptName.substring(0, pos);
		if (options.containsKey("bundle_script"))
			bundleScript = "1".equals(options.get("bundle_script"));
		socialGame = "1".equals(options.get("social_game"));
		forceUpdate = "1".equals(options.get("force_update"));
		errorIfUpdateFail = "1".equals(options.get("error_if_update_fail"));
		skipReg = "1".equals(options.get("skip_reg"));
		wallpaperSettingsUrl = options.get("wallpaper_settings_url");
		versionCode = options.get("version_code");
		sourceName = options.get("source_name");
		if (StringUtils.isEmpty(sourceName))
			sourceName = "market";
		customValue = options.get("custom_value");
		PapayaConfig.appsTabName = options.get("tab_name");
		// offer_key is only checked and logged; it is not stored.
		String offerKey = options.get("offer_key");
		if (StringUtils.isEmpty(offerKey))
			Logger.e("Offer key should not be null.");
		tapjoyKey = options.get("tapjoy_key");
		tapjoySecret = options.get("tapjoy_secret");
		tapjoyRegister = options.get("tapjoy_register");
		DEBUG = "1".equals(options.get("debug"));
		chartboostAppId = options.get("chartboost_app_id");
		chartboostAppSignature = options.get("chartboost_app_signature");
		appfloodKey = options.get("appflood_key");
		appfloodSecret = options.get("appflood_secret");
	}

	/**
	 * Resolves path against the base URL set by initialize.
	 */
	public static URL url(String path) {
		return JsonApi.createURL(path, baseUrlValue);
	}
}
