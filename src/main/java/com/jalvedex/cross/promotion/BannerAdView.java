package com.jalvedex.cross.promotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvedex.cross.ads.AdManager;
import com.jalvedex.cross.ads.DataUtils;
import com.jalvedex.cross.internal.ServerConfig;
import com.jalvedex.cross.net.HttpRequest;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A cross-promotion banner. It registers with AdManager, fetches the banner list from the URL the
 * token reply handed out ({"ret": "0", "data": [{"url": image}, ...]}) and shows the first image.
 * Hidden until then, and again after stop().
 */
public class BannerAdView extends FrameLayout {
	private JSONObject[] array = null;
	private ImageView imageView;
	private volatile boolean stopped = false;
	// runs on the main thread whether or not the view is attached yet
	private Handler handler = new Handler(Looper.getMainLooper());

	public BannerAdView(Context context) {
		super(context);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		setVisibility(GONE);
		AdManager.addBanner(this);
		// A banner made after the token arrived starts at once.
		if (!DataUtils.isEmpty(ServerConfig.bannerUrl))
			startRequest();
	}

	/** The banner list, null until it is loaded. */
	public JSONObject[] getArray() {
		return array;
	}

	public void startRequest() {
		stopped = false;
		new Thread() {
			public void run() {
				// the token goes along, as with the panel requests
				HttpRequest request = new HttpRequest(url(ServerConfig.bannerUrl + "?token=" + Uri.encode(ServerConfig.token)));
				request.callback = new HttpRequest.ResponseCallback() {
					public void onSuccess(URLConnection conn) {
						try {
							InputStream in = DataUtils.openInputStream(conn);
							JSONObject json = DataUtils.parseJson(new String(DataUtils.readBytes(in), "UTF-8"));
							in.close();
							JSONArray list = json == null ? null : json.optJSONArray("data");
							if (!"0".equals(DataUtils.getString(json, "ret", null)) || list == null || list.length() == 0) {
								DataUtils.logError("banner list not loaded");
								return;
							}
							JSONObject[] items = new JSONObject[list.length()];
							for (int i = 0; i < items.length; i++)
								items[i] = list.optJSONObject(i);
							array = items;
							showImage(DataUtils.getString(items[0], "url", null));
						} catch (Exception e) {
							DataUtils.logException(e, "banner list failed");
						}
					}

					public void onFailure(URLConnection conn, int statusCode) {
						DataUtils.logError("banner connection failed statuscode = " + statusCode);
					}
				};
				request.run();
			}
		}.start();
	}

	/** Stops showing: the banner hides and a request still running shows nothing. */
	public void stop() {
		stopped = true;
		handler.post(new Runnable() {
			public void run() {
				setVisibility(GONE);
			}
		});
	}

	private void showImage(String imageUrl) {
		HttpRequest request = new HttpRequest(url(imageUrl));
		request.callback = new HttpRequest.ResponseCallback() {
			public void onSuccess(URLConnection conn) {
				try {
					InputStream in = DataUtils.openInputStream(conn);
					byte[] bytes = DataUtils.readBytes(in);
					in.close();
					final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					handler.post(new Runnable() {
						public void run() {
							if (stopped || bitmap == null)
								return;
							imageView.setImageBitmap(bitmap);
							setVisibility(VISIBLE);
						}
					});
				} catch (Exception e) {
					DataUtils.logException(e, "banner image failed");
				}
			}

			public void onFailure(URLConnection conn, int statusCode) {
				DataUtils.logError("banner image connection failed statuscode = " + statusCode);
			}
		};
		request.run();
	}

	private static URL url(String s) {
		try {
			return new URL(s);
		} catch (Exception e) {
			return null;
		}
	}
}
