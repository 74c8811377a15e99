/*
 * Keeps views in two levels of hash maps, first by an integer type and then by a string uiid, so
 * callers can register, find and drop them. The other methods walk the registry to hide, show or
 * detach views. Detaching through UiUtils.removeFromSuperView leaves the entries in the maps; only
 * clear and removeView forget them. Uiids that contain "__p" survive the non-persist removals.
 */
package com.jalvedex.core;

import android.content.DialogInterface;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ViewRegistry implements Clearable {
	private HashMap<Integer, HashMap<String, Object>> viewsByType;

	public ViewRegistry() {
		this.viewsByType = new HashMap<Integer, HashMap<String, Object>>();
	}

	/**
	 * The inner map for a type is created on first use; a duplicate uiid is logged and the first
	 * view is kept.
	 */
	public final void addView(int type, String uiid, Object view) {
		HashMap<String, Object> views = viewsByType.get(type);
		if (null == views) {
			views = new HashMap<String, Object>();
			viewsByType.put(type, views);
		}
		if (views.containsKey(uiid)) {
			Logger.w("UI existed, type %d, uiid %s, ui %s", type, uiid, view);
		} else {
			views.put(uiid, view);
		}
	}

	@Override
	public final void clear() {
		// Only types 1 to 13 are visited here and in the removal methods below, so views added
		// under other type numbers stay untouched.
		for (int lcv = 1; lcv < 14; lcv++) {
			HashMap<String, Object> views = viewsByType.get(lcv);
			if (null != views) {
				for (Map.Entry<String, Object> entry : views.entrySet()) {
					// Each view is handled in its own try, so one failure does not stop the rest;
					// the inner map is emptied afterwards but kept.
					try {
						UiUtils.removeFromSuperView(entry.getValue());
						if (entry.getValue() instanceof Clearable)
							((Clearable) entry.getValue()).clear();
						if (entry.getValue() instanceof DialogInterface)
							((DialogInterface) entry.getValue()).dismiss();
					} catch (Exception ignored) {
						Logger.w(ignored, "Failed in clear");
					}
				}
				views.clear();
			}
		}
	}

	public final Object findView(int type, String uiid) {
		HashMap<String, Object> views = viewsByType.get(type);
		if (null != views) {
			return views.get(uiid);
		}
		return null;
	}

	public final void hideLoadingViews() {
		// Detaches the views registered under type 4 but leaves them registered.
		HashMap<String, Object> items = viewsByType.get(4);
		if (null != items) {
			for (Object view : items.values()) {
				UiUtils.removeFromSuperView(view);				
			}
		}
	}

	public final void removeView(int type, String uiid) {
		HashMap<String, Object> views = viewsByType.get(type);
		if (null != views) {
			views.remove(uiid);
		}
	}

	public final void updateViewsVisibility(int visibility) {
		// Unlike the removal methods, this walks every registered type.
		for (HashMap<String, Object> map : viewsByType.values()) {
			for (Object view : map.values()) {
				UiUtils.setVisibility(view, visibility);
			}
		}
	}

	public final void removeAllFromSuperview() {
		for (int i = 1; i < 14; i++) {
			HashMap<String, Object> map = viewsByType.get(i);
			if (null != map) {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					UiUtils.removeFromSuperView(entry.getValue());					
				}
			}
		}
	}

	public final void removeNonPersistFromSuperview() {
		for (int i = 1; i < 14; i++) {
			HashMap<String, Object> map = viewsByType.get(i);
			if (null != map) {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					if (!entry.getKey().contains("__p")) {
						UiUtils.removeFromSuperView(entry.getValue());						
					}
				}
			}
		}
	}

	/**
	 * uiids must not be null; a view is detached only when its key is in the set and lacks "__p".
	 */
	public final void removeNonPersistentFromSuperviewInSet(Collection<String> uiids) {
		for (int i = 1; i < 14; i++) {
			HashMap<String, Object> map = viewsByType.get(i);
			if (null != map) {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					String key = entry.getKey();
					if (uiids.contains(key) && !key.contains("__p")) {
						UiUtils.removeFromSuperView(entry.getValue());
					}
				}
			}
		}
	}
}
