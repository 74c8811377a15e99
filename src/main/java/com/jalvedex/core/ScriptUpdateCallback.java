/*
 * Stores a downloaded script in the cache file for scriptName and clears scriptData, so the next
 * getScriptData reloads it from disk. The game is started even when the body is empty or saving
 * fails. On failure, the forceUpdate and errorIfUpdateFail flags decide between showing a message
 * and starting the game.
 */
package com.jalvedex.core;

import java.io.File;

final class ScriptUpdateCallback extends UrlConnection.UrlConnectionAdapter {
	private ResourceCache cache;

	ScriptUpdateCallback(ResourceCache cache) {

		this.cache = cache;
	}

	public final void connectionFailed(UrlConnection connection, int errorCode) {
		cache.scriptUpdateRequest = null;
		if (GameConfig.forceUpdate)
			if (GameConfig.errorIfUpdateFail)
				ActivityLauncher.showInfo(AppFacade
						.getString("update_fail"));
			else
				cache.startGame();
		Logger.i("Failed to update game script: " + errorCode);
	}

	public final void connectionFinished(UrlConnection connection) {
		cache.scriptUpdateRequest = null;
		try {
			byte[] data = connection.getData();
			if ((data != null) && (data.length > 0)) {
				File cacheFile = cache.cacheFile(GameConfig.scriptName);
				ImageUtils.writeBytesToFile(cacheFile, data);
				Logger.i("script is updated: %s",
						ImageUtils.md5(data));
				// getScriptData(true), or getScriptData(false) when bundleScript is off, now
				// returns the new file.
				cache.scriptData = null;
			}
		} catch (Exception ex) {
			Logger.w("Failed to save script data: " + ex);
		}
		cache.startGame();
	}
}
