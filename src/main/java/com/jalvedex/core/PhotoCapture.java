/*
 * Runs one photo request at a time for a web view. takePhoto keeps the view and its JSON config in
 * static fields and starts the camera activity (request 11) or the gallery activity (request 12).
 * onPhotoTaken, called with that activity's result, reads the same fields, scales and saves the
 * bitmap into the web cache, and reports back through the config's JavaScript callback.
 * onPhotoTaken clears both fields on every exit, so each result needs its own earlier takePhoto.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;

import org.json.JSONObject;

public final class PhotoCapture {

	private static PapayaWebView webView;

	private static JSONObject config;

	public static void takePhoto(PapayaWebView view, JSONObject config) {
		// A request that is still pending is only logged; its view and config are overwritten
		// below.
		if (PhotoCapture.webView != null || PhotoCapture.config != null) {
			Logger.dw("invalid states for takePhoto");
		}
		PhotoCapture.webView = view;
		PhotoCapture.config = config;
		try {
			Activity owner = view.getOwnerActivity();
			if (owner != null) {
				// source 0 takes a new picture with the camera, anything else picks one from the gallery
				int source = config.optInt("source", 0);
				if (source == 0) {
					UiUtils.startCameraActivity(owner, 11);
				} else {
					UiUtils.startGalleryActivity(owner, 12);
				}
			}
		} catch (Exception e) {
			Logger.e(e, "Failed to start take picture");
		}
	}

	public static void onPhotoTaken(Activity activity, int requestType, int result, Intent data) {
		try {
			if (webView != null && config != null) {
				if (activity != webView.getOwnerActivity()) {
					Logger.dw("activity is not equal!");
				}
				// The callback gets the id, then 1 and a cache path on success, or 0 and null
				// otherwise; the file name also uses the id, so every request with an empty id
				// writes to the same cache file.
				String callback = config.optString("callback");
				String id = config.optString("id", "");
				boolean success = false;
				String path = null;
				if (Activity.RESULT_OK == result) {
					int width = config.optInt("width", 128);
					int height = config.optInt("height", 128);
					Bitmap bmp = null;
					// 11 is the camera request, 12 the gallery request
					if (requestType == 11) {
						bmp = UiUtils.getCameraBitmap(activity, data, width, height, true);
					} else {
						bmp = UiUtils.createScaledBitmap(activity.getContentResolver(), data.getData(), width, height, true);
					}
					if (bmp != null) {
						String fileName = "__pria_take_" + id;
						File cf = AppContext.getWebCache().getCacheFile(fileName);
						// PNG is used only when "format" is exactly "png", otherwise JPEG; quality
						// defaults to 35.
						ImageUtils.saveBitmap(bmp, cf, "png".equals(config.optString("format"))  ? 
								Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, config.optInt("quality", 35));
						success = true;
						path = CacheScheme.PREFIX + cf.getName();
					}
				}
				// Only a name made of Java identifier characters and dots reaches the script, so
				// "app.onPhoto" is called but "alert(1)" is rejected at its parenthesis.
				if (!isFunctionName(callback)) {
					Logger.e("invalid callback for takePhoto");
				} else if (success) {
					webView.callJSFunc("%s('%s', %d, '%s')", callback, JsonApi.escapeJS(id), 1, JsonApi.escapeJS(path));
				} else {
					webView.callJSFunc("%s('%s', %d, null)", callback, JsonApi.escapeJS(id), 0);
				}
			} else {
				Logger.e("webview or config is null");
			}
		} catch (Exception e) {
			Logger.e(e, "Failed to process taken picture");
		}
		// The reset sits outside the try, so even a failure frees the slot for the next takePhoto.
		webView = null;
		config = null;
	}

	private static boolean isFunctionName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c != '.' && !Character.isJavaIdentifierPart(c)) {
				return false;
			}
		}
		return true;
	}
}
