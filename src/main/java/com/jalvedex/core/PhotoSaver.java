/*
 * Saves images into the device gallery through MediaStore. A web-cache hit is saved at once;
 * otherwise the image is saved after the cache downloads it. Pending downloads are tracked in
 * three parallel lists, filled by saveToPictures and emptied by the two listener callbacks. Both
 * callbacks run on the handler thread and hold the instance lock while they look up and remove an
 * entry. The weakly held listener is told, per tracked request, whether the save worked.
 */
package com.jalvedex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public final class PhotoSaver implements UrlConnection.UrlConnectionListener {
	private WeakReference<PhotoSaveListener> delegateRef;

	private Context context;

	/**
	 * requests, urls and titles are parallel: index i in each belongs to the same pending save.
	 * They are only added to and removed from together, under the instance lock.
	 */
	private ArrayList<ConnectionRequest> requests = new ArrayList<ConnectionRequest>(
			4);
	private ArrayList<URL> urls = new ArrayList<URL>(4);
	private ArrayList<String> titles = new ArrayList<String>(4);

	public PhotoSaver(Context context) {
		this.context = context;
	}

	@Override
	public void connectionFailed(UrlConnection conn, int errorCode) {
		final UrlConnection finalConn = conn;
		UiUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				synchronized (PhotoSaver.this) {
					ConnectionRequest finishedRequest = finalConn.getRequest();

					// A request that is not in the list, for example one already handled, is
					// ignored and no listener is called.
					int ix = requests.indexOf(finishedRequest);
					if (ix >= 0) {
						PhotoSaveListener delegate = getDelegate();
						if (delegate != null) {
							delegate.onPhotoSaved(finishedRequest.getUrl(),
									urls.get(ix), titles.get(ix), false);
						}

						requests.remove(ix);
						urls.remove(ix);
						titles.remove(ix);
					}
				}
			}
		});
	}

	@Override
	public void connectionFinished(final UrlConnection conn) {
		UiUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				// The connection supplies the bytes, reading the request's save file when none
				// were set directly. Decoding and the gallery write happen before the lock is
				// taken.
				byte[] data = conn.getData();
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);

				// insertImage returns null when the image could not be saved.
				boolean saved = MediaStore.Images.Media.insertImage(context
						.getContentResolver(), bitmap, "Title", "orchard") != null;

				synchronized (PhotoSaver.this) {
					ConnectionRequest finishedRequest = conn.getRequest();

					int ix = requests.indexOf(finishedRequest);
					if (ix >= 0) {
						PhotoSaveListener delegate = getDelegate();
						if (delegate != null) {
							delegate.onPhotoSaved(finishedRequest.getUrl(),
									urls.get(ix), titles.get(ix), saved);
						}

						requests.remove(ix);
						urls.remove(ix);
						titles.remove(ix);
					}
				}
			}
		});
	}

	public PhotoSaveListener getDelegate() {
		return (delegateRef == null) ? null : delegateRef.get();
	}

	/**
	 * Returns 1 when a cached image was saved at once, and 0 when a download was queued and the
	 * listener will be told later. Returns -1 for an empty uri, when there is nothing to
	 * download, or when a cached image could not be saved.
	 */
	public int saveToPictures(String uri, URL sender, String title) {
		if (uri == null || uri.length() == 0) {
			return -1;
		}

		ConnectionRequest request = new ConnectionRequest();
		request.setDelegate(this);

		WebCache cache = AppContext.getWebCache();

		// A non-null file means the image is already cached and is saved synchronously. Otherwise,
		// the request's URL decides whether anything can be fetched.
		CachedFile resultFile = cache.fdFromPapayaUri(uri, sender, request);
		if (resultFile != null) {
			Bitmap bitmap = UiUtils.bitmapFromFD(resultFile);
			return MediaStore.Images.Media.insertImage(context.getContentResolver(),
					bitmap, "Title", "orchard") != null ? 1 : -1;
		}

		if (request.getUrl() == null) {
			return -1;
		}

		// Tracked before insertRequest, so a callback that arrives as soon as the request is
		// queued still finds its entry.
		synchronized (this) {
			requests.add(request);
			urls.add(sender);
			titles.add(title);
		}

		cache.insertRequest(request);
		return 0;
	}

	/**
	 * Null clears the listener. Otherwise only a weak reference is kept, so a listener that
	 * nothing else holds can be collected and then misses its results.
	 */
	public void setDelegate(PhotoSaveListener delegate) {
		if (delegate == null) {
			delegateRef = null;
		} else {
			delegateRef = new WeakReference<PhotoSaveListener>(delegate);
		}
	}

	public static abstract interface PhotoSaveListener {
		public abstract void onPhotoSaved(URL sourceUrl, URL indexedUrl,
				String title, boolean succeed);
	}
}
