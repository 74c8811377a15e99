/*
 * Caches bitmaps by string key through soft references, which the garbage collector may clear
 * under memory pressure; get turns a cleared or recycled bitmap into a miss.
 */
package com.jalvedex.core;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class BitmapCache {
	private HashMap<String, SoftReference<Bitmap>> cache;

	public BitmapCache() {
		this(10);
	}

	public BitmapCache(int initSize) {
		cache = new HashMap<String, SoftReference<Bitmap>>(initSize);
	}

	public final Bitmap get(String key) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> ref = cache.get(key);
		if (ref != null) {
			bitmap = ref.get();
			// A cleared reference or a recycled bitmap counts as a miss, and its entry is removed
			// so later lookups for the key go straight to null.
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = null;
				cache.remove(key);
			}
		}
		return bitmap;
	}

	public final void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null)
			cache.put(key, new SoftReference<Bitmap>(bitmap));
	}

	public final void refresh() {
		StringUtils.clearReferences(cache);
	}

	public final int size() {
		StringUtils.clearReferences(cache);
		return cache.size();
	}
}
