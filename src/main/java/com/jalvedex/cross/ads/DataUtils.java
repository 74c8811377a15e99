package com.jalvedex.cross.ads;

import com.jalvedex.core.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe JSON reads, logging, the request signature and byte I/O for the cross-promotion code.
 */
public final class DataUtils {
	private DataUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static void logError(String message) {
		Logger.e(message);
	}

	public static void logException(Throwable t, String message) {
		Logger.e(t, message);
	}

	/**
	 * Lowercase hex MD5 of the UTF-8 text.
	 */
	public static String digest(String s) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			logException(e, "digest failed");
			return "";
		}
	}

	/**
	 * null for null or bad text.
	 */
	public static JSONObject parseJson(String s) {
		if (s == null)
			return null;
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			return null;
		}
	}

	public static int getInt(JSONObject o, String key, int def) {
		return o == null ? def : o.optInt(key, def);
	}

	public static JSONObject getJSONObject(JSONObject o, String key) {
		return o == null ? null : o.optJSONObject(key);
	}

	/**
	 * Numbers come back as text, so "ret":0 reads as "0".
	 */
	public static String getString(JSONObject o, String key, String def) {
		if (o == null || o.isNull(key))
			return def;
		return o.optString(key, def);
	}

	/**
	 * The body stream, unpacked when the server sent it gzipped.
	 */
	public static InputStream openInputStream(URLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
			in = new GZIPInputStream(in);
		return in;
	}

	/** Reads the stream to its end and closes it, also when a read fails. */
	public static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public static void writeBytes(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
