/*
 * Handles the reply to the scriptName.md5 request. scriptUpdateRequest is cleared first so that a
 * later check can be sent. The downloaded text is compared, ignoring case, with the md5 of the
 * current script, read with forceCache so a downloaded copy is preferred. On a mismatch it
 * downloads the script through ScriptUpdateCallback; on a match it calls startGame.
 */
package com.jalvedex.core;

final class ScriptCheckCallback extends UrlConnection.UrlConnectionAdapter {
	private ResourceCache cache;

	ScriptCheckCallback(ResourceCache cache) {

		this.cache = cache;
	}

	public final void connectionFailed(UrlConnection connection, int errorCode) {
		cache.scriptUpdateRequest = null;
		// With forceUpdate, either a failure message is shown or the game starts anyway; without
		// forceUpdate only the dialogs are hidden.
		if (GameConfig.forceUpdate)
			if (GameConfig.errorIfUpdateFail)
				ActivityLauncher.showInfo(AppFacade
						.getString("update_fail"));
			else
				cache.startGame();
		cache.hideDialogs();
	}

	public final void connectionFinished(UrlConnection connection) {
		cache.scriptUpdateRequest = null;
		try {
			byte[] newMd5Data = connection.getData();
			String newMd5 = StringUtils.utf8_decode(newMd5Data);
			String oldMd5 = ImageUtils.md5(cache.getScriptData(true));
			if (!newMd5.equalsIgnoreCase(oldMd5)) {
				// The in-flight request is stored again, so checkScriptUpdate keeps refusing a new
				// check until the download ends.
				cache.scriptUpdateRequest = new ConnectionRequest(
						GameConfig.url(GameConfig.scriptName), false);
				cache.scriptUpdateRequest.setRequireSid(false);
				cache.scriptUpdateRequest.setDispatchable(false);
				cache.scriptUpdateRequest
						.setDelegate(cache.scriptUpdateCallback);
				cache.scriptUpdateRequest.start(true);
				if (GameConfig.forceUpdate)
					ActivityLauncher.showOverlayDialog(12);
			} else {
				cache.startGame();
			}
		} catch (Exception ex) {
			Logger.w("Failed to check script update: " + ex);
			// An unreadable check counts as a failed one, so the game still starts or the failure shows.
			connectionFailed(connection, 0);
		}
	}
}
