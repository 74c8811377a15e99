/*
 * Sends the user to a camera or gallery screen and hands the resulting image back to a
 * caller-supplied receiver. startTakenPhoto stores the receiver and config in static fields and
 * launches the picker. The host activity must then pass its activity result to onPhotoTaken. That
 * method scales the image, saves it into the web cache and reports its cache URI, or reports a
 * cancel. A second start before the result arrives overwrites the shared state, so only one
 * request can be pending.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.ImageUtils;
import com.jalvedex.core.Logger;
import com.jalvedex.core.CacheScheme;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.WebCache;

import java.io.File;

public class TakePhotoBridge {
  /**
   * Settings for one request: sourceType 0 means camera and any other value means gallery; width
   * and height bound the scaled bitmap, and format and quality apply when saving.
   */
  public static final class Config {
    public Config(int sourceType, Bitmap.CompressFormat compressFormat, int width,
        int height, int quality) {
      this.sourceType = sourceType;
      this.compressFormat = compressFormat;
      this.width = width;
      this.height = height;
      this.quality = quality;
    }

    public int sourceType;
    public Bitmap.CompressFormat compressFormat;
    public int width;
    public int height;
    public int quality;
  }

  public interface Receiver {
    void onPhotoCancel();

    void onPhotoTaken(String imageUri);
  }

  /**
   * Read by onPhotoTaken, so a config must have been set by startTakenPhoto before a result
   * arrives.
   */
  private static Config config;
  private static Receiver receiver;

  public static void clear() {
    config = null;
    receiver = null;
  }

  public static void onPhotoTaken(Activity host, int requestCode,
      int resultCode, Intent data) {
    if (receiver == null) {
      Logger.e("photo receiver is null");
      return;
    }
    try {
      if (resultCode == Activity.RESULT_OK) {
        Bitmap photo = null;
        // 13 is the camera request code, anything else comes from the gallery
        if (requestCode == 13) {
          photo = UiUtils.getCameraBitmap(host, data, config.width,
              config.height, true);
        } else {
          photo = UiUtils.createScaledBitmap(host.getContentResolver(),
              data.getData(), config.width, config.height, true);
        }
        WebCache webCache = AppContext.getWebCache();
        if (photo != null) {
          // The cache file is named by a millisecond timestamp, and the receiver gets
          // CacheScheme.PREFIX followed by that name.
          File out = webCache.getCacheFile(String.valueOf(System
              .currentTimeMillis()));
          ImageUtils.saveBitmap(photo, out, config.compressFormat,
              config.quality);
          receiver.onPhotoTaken(CacheScheme.PREFIX + out.getName());
        } else {
          receiver.onPhotoCancel();
        }
      } else {
        receiver.onPhotoCancel();
      }
    } catch (Exception e) {
      Logger.e(e, "Failed to process taken photo in bridge");
      receiver.onPhotoCancel();
    }
    // Dropping the receiver after each result means a repeated result for the same request logs an
    // error instead of calling back twice.
    receiver = null;
  }

  public static void startTakenPhoto(Activity src, Receiver receiver,
      Config config) {
    TakePhotoBridge.receiver = receiver;
    TakePhotoBridge.config = config;
    // request codes: 13 camera, 14 gallery
    if (config.sourceType == 0) {
      UiUtils.startCameraActivity(src, 13);
    } else {
      UiUtils.startGalleryActivity(src, 14);
    }
  }
}
