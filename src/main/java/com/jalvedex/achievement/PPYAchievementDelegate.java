package com.jalvedex.achievement;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Results of the achievement calls, on the main thread. onListFailed reports a failed transfer of
 * any of them.
 */
public interface PPYAchievementDelegate {
	void onListSuccess(List<PPYAchievement> list);

	void onListFailed();

	void onLoadSuccess(PPYAchievement achievement);

	void onUnlockSuccess(boolean unlocked);

	void onDownloadIconSuccess(Bitmap icon);
}
