package com.jalvedex.core;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A readable handle on either an APK asset or a file in a cache directory.
 */
public final class CachedFile {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private String assetName;
    private File file;

    public CachedFile(String assetName) {
        this.assetName = assetName;
    }

    public CachedFile(File file) {
        this.file = file;
    }

    /**
     * A cache URI names a file in the web cache directory, an android_asset URL an asset; anything
     * else gives null.
     */
    public static CachedFile fromPriaContentUrl(String contentUrl) {
        if (contentUrl == null) {
            return null;
        }
        if (contentUrl.startsWith(CacheScheme.PREFIX)) {
            return new CachedFile(new File(AppContext.getWebCache().getCacheDir(),
                    contentUrl.substring(CacheScheme.PREFIX.length())));
        }
        if (contentUrl.startsWith(ASSET_PREFIX)) {
            return new CachedFile(contentUrl.substring(ASSET_PREFIX.length()));
        }
        return null;
    }

    /** Null when the asset or file cannot be opened. */
    public InputStream openInput() {
        try {
            if (file != null) {
                return new FileInputStream(file);
            }
            return AppFacade.getApplicationContext().getAssets().open(assetName);
        } catch (IOException e) {
            Logger.w("Failed to open %s: %s", file != null ? file : assetName, e);
            return null;
        }
    }

    public void setMediaDataSource(MediaPlayer mp) throws IOException {
        if (file != null) {
            FileInputStream fis = new FileInputStream(file);
            try {
                mp.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
        } else {
            AssetFileDescriptor afd = AppFacade.getApplicationContext().getAssets().openFd(assetName);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        }
    }
}
