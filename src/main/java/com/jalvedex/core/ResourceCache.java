/*
 * Finds game resources by key. It looks first in a download cache directory, where each file is
 * named by the md5 of its key, then among the bundled assets listed in game-resources.lst. Missing
 * resources are downloaded from GameConfig's base URL. pendingRequests allows one download per
 * key, and completion callbacks remove the entry before notifying the engine. checkScriptUpdate
 * also starts a script update chain: ScriptCheckCallback compares the md5, and
 * ScriptUpdateCallback stores the new script and clears scriptData. Both callbacks share
 * scriptUpdateRequest and scriptData with this class.
 */
package com.jalvedex.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalvedex.game.CanvasActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

public final class ResourceCache extends BaseCache implements
		UrlConnection.UrlConnectionListener {
	/**
	 * A single shared buffer, used only inside the synchronized static normalizeAssetName.
	 */
	private static StringBuilder keyBuilder = new StringBuilder();
	/**
	 * Both static maps hold at most 1000 entries, and the eviction removes the smallest key in
	 * sort order, not the oldest entry.
	 */
	private static TreeMap<String, String> assetNameCache = new TreeMap<String, String>();
	private static TreeMap<String, File> fileCache = new TreeMap<String, File>();
	/**
	 * Filled by doInitCache. If the listing cannot be read, the set stays empty and only cached
	 * files are found.
	 */
	private HashSet<String> bundledAssets;
	HashMap<String, FileResourceTask> pendingRequests;
	byte[] scriptData;
	ConnectionRequest scriptUpdateRequest;
	private UrlConnection.UrlConnectionListener scriptCheckCallback;
	UrlConnection.UrlConnectionListener scriptUpdateCallback;

	private UrlConnection.UrlConnectionListener resTableCallback;
	private static ResourceCache instance;

	/** The game cache; it outlives AppContext, which hands it out as getGameCache(). */
	public static synchronized ResourceCache getInstance() {
		if (instance == null) {
			instance = new ResourceCache("gamecache", AppFacade.getApplicationContext());
		}
		return instance;
	}

	public ResourceCache(String cacheDir, Context context) {
		super(cacheDir, context);
		this.bundledAssets = new HashSet<String>(1000);
		this.pendingRequests = new HashMap<String, FileResourceTask>(100);
		this.scriptUpdateRequest = null;
		this.scriptCheckCallback = new ScriptCheckCallback(this);
		this.scriptUpdateCallback = new ScriptUpdateCallback(this);
		this.resTableCallback = new ResourceRequestCallback(this);
	}

	private CachedFile bundleFD(String source) {
		String name = normalizeAssetName(source);
		return bundledAssets.contains(name) ? new CachedFile(name) : null;
	}

	private CachedFile cacheFD(String source) {
		File f = cacheFile(source);
		return f.exists() ? new CachedFile(f) : null;
	}

	/**
	 * The File object is memoized per key; for example, key "a.png" maps to cacheDir/md5("a.png")
	 * whether or not the file exists yet.
	 */
	final File cacheFile(String source) {
		File f = fileCache.get(source);
		if (f == null) {
			String name = keyToStoreName(source);
			f = new File(cacheDir, name);
			fileCache.put(source, f);
			if (fileCache.size() > 1000) {
				fileCache.remove(fileCache.firstKey());
			}
		}
		return f;
	}

	private void collectAssets() {
		try {
			InputStream is = context.getAssets()
					.open("game-resources.lst");
			ImageUtils.linesFromStream(is, bundledAssets);
		} catch (Exception ex) {
			Logger.w("Failed to collect game assets: " + ex);
		}
	}

	protected final void doClose() {
		clearRequests();
		scriptUpdateRequest = null;
	}

	protected final boolean doInitCache() {
		collectAssets();
		return true;
	}

	final void hideDialogs() {
		ActivityLauncher.removeOverlayDialog(11);
		ActivityLauncher.removeOverlayDialog(12);
	}

	/**
	 * "icon.png" becomes "game-resources/icon.png". "../img/./a.png" splits to {"..", "img", ".",
	 * "a.png"} and becomes "game-resources/img/a.png". "img/.." keeps the separator after "img"
	 * and becomes "game-resources/img/".
	 */
	public static synchronized String normalizeAssetName(String source) {
		String assetName = assetNameCache.get(source);
		if (assetName == null) {
			if (!source.contains("/")) {
				assetName = "game-resources/" + source;
			}
			if (assetName == null) {
				String[] fields = source.split("/");
				keyBuilder.setLength(0);
				keyBuilder.append("game-resources").append('/');
				int length = fields.length;
				for (int i = 0; i < length; ++i) {
					String field = fields[i];
					if ((field.equals("..")) || (field.equals(".")))
						continue;
					keyBuilder.append(field);
					if (i < length - 1)
						keyBuilder.append('/');
				}
				assetName = keyBuilder.toString();
			}
			assetNameCache.put(source, assetName);
			if (assetNameCache.size() > 1000) {
				assetNameCache.remove(assetNameCache.firstKey());
			}
		}
		return assetName;
	}

	/**
	 * Returns false when a download for this key is already pending. This object is the delegate,
	 * so its own connectionFinished and connectionFailed handle the result.
	 */
	public final synchronized boolean addRequest(String source) {
		boolean result = false;
		if (!pendingRequests.containsKey(source)) {
			URL url = GameConfig.url(source);
			FileResourceTask conn = new FileResourceTask(source, url,
					cacheFile(source));
			conn.setDelegate(this);
			pendingRequests.put(source, conn);
			conn.start(false);
			result = true;
		}
		return result;
	}

	/**
	 * Same as addRequest, but ResourceRequestCallback handles completion and reports success to
	 * the engine through addResTable.
	 */
	public final synchronized boolean addResTableRequest(String source) {
		boolean result = false;
		if (!pendingRequests.containsKey(source)) {
			URL url = GameConfig.url(source);
			FileResourceTask conn = new FileResourceTask(source, url,
					cacheFile(source));
			conn.setDelegate(resTableCallback);
			pendingRequests.put(source, conn);
			conn.start(false);
			result = true;
		}
		return result;
	}

	/**
	 * A downloaded copy takes precedence over a bundled asset with the same key.
	 */
	public final synchronized CachedFile cacheOrBundleFD(String source) {
		CachedFile result = cacheFD(source);
		if (result == null) {
			result = bundleFD(source);
		}
		return result;
	}

	/**
	 * 
	 * @return true if no network is available or the update request could
	 *         not be sent.
	 */
	public final boolean checkScriptUpdate() {
		if (!NetworkUtil.isNetworkAvailable())
			return true;
		// A check or download is already in flight, and its callbacks will finish the flow.
		if (scriptUpdateRequest != null) {
			return false;
		}
		boolean result = false;
		try {
			if (GameConfig.forceUpdate) {
				// Dialog 11 stays up until hideDialogs or startGame removes it.
				ActivityLauncher.showOverlayDialog(11);
			}
			scriptUpdateRequest = new ConnectionRequest(
					GameConfig.url(GameConfig.scriptName + ".md5"), false);
			scriptUpdateRequest.connectTimeout = 5000;
			scriptUpdateRequest.readTimeout = 10000;
			scriptUpdateRequest.setRequireSid(false);
			scriptUpdateRequest.setDispatchable(false);
			scriptUpdateRequest.setDelegate(scriptCheckCallback);
			scriptUpdateRequest.start(true);
		} catch (Exception ex) {
			Logger.w("Failed to send update request: " + ex);
			result = true;
		}
		return result;
	}

	public final synchronized void clearRequests() {
		for (FileResourceTask conn : pendingRequests.values()) {
			conn.cancel();
		}
		pendingRequests.clear();
	}

	/**
	 * Pending entries are dropped first, so a later addRequest for a key that was downloading is
	 * not refused as pending.
	 */
	public final synchronized boolean clearCache() {
		clearRequests();
		return super.clearCache();
	}

	public final void connectionFailed(UrlConnection connection,
			int errorCode) {
		FileResourceTask request = (FileResourceTask) connection.getRequest();
		// the engine is called without the cache lock: its lock comes first
		synchronized (this) {
			// Removed before the engine is told, so a request for the same key made during that
			// call can start a new download.
			pendingRequests.remove(request.cacheKey);
		}
		try {
			if ((CanvasActivity.instance != null)
					&& (CanvasActivity.instance.engine != null))
				CanvasActivity.instance.engine.requestResponsed(request.cacheKey, 0);
		} catch (Exception ex) {
			Logger.w("Failed to call engine requestResponsed: " + ex);
		}
	}

	public final void connectionFinished(UrlConnection connection) {
		FileResourceTask request = (FileResourceTask) connection.getRequest();
		// the engine is called without the cache lock: its lock comes first
		synchronized (this) {
			pendingRequests.remove(request.cacheKey);
		}
		try {
			if ((CanvasActivity.instance != null)
					&& (CanvasActivity.instance.engine != null))
				CanvasActivity.instance.engine.requestResponsed(request.cacheKey, 1);
		} catch (Exception ex) {
			Logger.w("Failed to call engine requestResponsed: " + ex);
		}
	}

	public final synchronized byte[] data(String source) {
		if (source == null)
			return null;
		byte[] result = null;
		CachedFile fd = cacheOrBundleFD(source);
		if (fd != null) {
			result = ImageUtils.dataFromStream(fd.openInput());
		}
		return result;
	}

	/**
	 * Also true for a bundled asset, so requestResource will not download a key that only exists
	 * in assets.
	 */
	public final synchronized boolean existResource(String resId) {
		return cacheOrBundleFD(resId) != null;
	}

	/**
	 * Returns false without deleting while a download for the key is pending. Only the cached copy
	 * is deleted, so a bundled asset with the same key still exists afterwards.
	 */
	public final synchronized boolean expireResource(String resId) {
		return pendingRequests.containsKey(resId) ? false : ImageUtils
				.deleteFile(cacheFile(resId));
	}

	/**
	 * Returns an absolute path for a cached file, but an asset-relative name such as
	 * "game-resources/x" for a bundled one. Returns null when neither exists.
	 */
	public final synchronized String getFullPath(String source) {
		File f = cacheFile(source);
		String result = null;
		if (f.exists()) {
			result = f.getAbsolutePath();
		} else {
			String asset = normalizeAssetName(source);
			if (bundledAssets.contains(asset)) {
				result = asset;
			}
		}
		return result;
	}

	public final byte[] getScriptData() throws Exception {
		return getScriptData(false);
	}

	/**
	 * The bundled asset is used when bundleScript is set and forceCache is false, or when no
	 * downloaded copy exists. The result is kept in scriptData, so after the first load forceCache
	 * has no effect until ScriptUpdateCallback clears it.
	 */
	public final byte[] getScriptData(boolean forceCache) throws Exception {
		if (scriptData == null) {
			File cacheFile = cacheFile(GameConfig.scriptName);
			if ((!forceCache && GameConfig.bundleScript)
					|| (!cacheFile.exists())) {
				InputStream is = context.getAssets().open(
						GameConfig.scriptName);
				scriptData = ImageUtils.dataFromStream(is);
			} else {
				scriptData = ImageUtils.dataFromFile(cacheFile);
			}
		}
		return scriptData;
	}

	/**
	 * The key is looked up as given, without normalizeAssetName.
	 */
	public final boolean isInAssets(String key) {
		return bundledAssets.contains(key);
	}

	/**
	 * Hashing turns any key, including one with slashes, into a flat file name.
	 */
	protected final String keyToStoreName(String key) {
		return ImageUtils.md5(key);
	}

	public final synchronized boolean requestResource(String source) {
		return (!existResource(source)) ? addRequest(source) : false;
	}

	public final synchronized Bitmap resourceImage(String resId) {
		CachedFile fd = cacheOrBundleFD(resId);
		return (fd != null) ? UiUtils.bitmapFromFD(fd) : null;
	}

	/**
	 * Only with forceUpdate is the game activity launched, on the handler thread. In every case
	 * the update dialogs 11 and 12 are removed.
	 */
	public final void startGame() {
		if (GameConfig.forceUpdate) {
			UiUtils.runInHandlerThread(new Runnable() {
				public void run() {
					ActivityLauncher.startGameActivity(AppFacade
							.getApplicationContext());
				}
			});
		}
		hideDialogs();
	}

}
