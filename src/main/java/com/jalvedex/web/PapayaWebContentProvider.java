package com.jalvedex.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.CacheScheme;
import com.jalvedex.core.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class PapayaWebContentProvider extends ContentProvider {
	public boolean onCreate() {
		return false;
	}

	public Cursor query(Uri paramUri, String[] paramArrayOfString1,
			String paramString1, String[] paramArrayOfString2,
			String paramString2) {
		return null;
	}

	public String getType(Uri paramUri) {
		return null;
	}

	public Uri insert(Uri paramUri, ContentValues paramContentValues) {
		return null;
	}

	public int delete(Uri paramUri, String paramString,
			String[] paramArrayOfString) {
		return 0;
	}

	public int update(Uri paramUri, ContentValues paramContentValues,
			String paramString, String[] paramArrayOfString) {
		return 0;
	}

	// Only files inside the web cache are served; asset URIs yield null
	public ParcelFileDescriptor openFile(Uri paramUri, String paramString)
			throws FileNotFoundException {
		boolean bool = false;
		String str = null;

		try {
			String str2 = paramUri.toString();
			if (str2.startsWith("file:///android_asset/")) {
				str = str2.substring("file:///android_asset/".length());
				bool = true;
			} else if (str2.startsWith(CacheScheme.PREFIX)) {
				str = str2.substring(CacheScheme.PREFIX.length());
				bool = false;
			}
			if ((str != null) && (!bool)) {
				File localFile = new File(AppContext.getWebCache()
						.getCacheDir(), str);
				String basePath = new File(AppContext.getWebCache()
						.getCacheDir(), ".").getCanonicalPath();
				if (!basePath.endsWith(File.separator))
					basePath = basePath + File.separator;
				if (!localFile.getCanonicalPath().startsWith(basePath))
					throw new FileNotFoundException(str2);
				if (!localFile.exists())
					Logger.w("cache file doesn't exist %s",
							new Object[] { localFile });
				ParcelFileDescriptor localParcelFileDescriptor2 = ParcelFileDescriptor
						.open(localFile, 268435456);
				return localParcelFileDescriptor2;
			}
		} catch (Exception localException) {
			Logger.w(localException, "openFile failed %s",
					new Object[] { paramUri });
		}

		return null;
	}
}
