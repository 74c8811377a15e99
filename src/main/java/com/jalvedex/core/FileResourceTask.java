/*
 * Connection request that writes its download to a target file, bypasses the cache and carries a
 * key.
 */
package com.jalvedex.core;

import java.io.File;
import java.net.URL;

public final class FileResourceTask extends ConnectionRequest {
    public String cacheKey;

    public FileResourceTask(String key, URL url, File file) {
        super(url, true);
        this.targetFile = file;
        this.useCache = false;
        this.cacheKey = key;
    }
}
