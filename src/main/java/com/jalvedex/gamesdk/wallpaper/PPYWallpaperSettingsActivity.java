/*
 * Opens the web activity at the wallpaper settings URL taken from GameConfig.
 */
package com.jalvedex.gamesdk.wallpaper;

import com.jalvedex.core.GameConfig;
import com.jalvedex.web.WebActivity;

 public class PPYWallpaperSettingsActivity extends WebActivity {

  @Override
  protected String getDefaultInitUrl() {
    return GameConfig.wallpaperSettingsUrl;
  }
}
