/*
 * Offers static helpers for files, streams and bytes. Readers return null or skip bad input
 * instead of throwing, except the line and map readers, which pass IOException on. Every reader
 * and writer closes its stream through close, even on failure. Base64 and md5 build on StringUtils
 * for text-to-byte conversion.
 */
package com.jalvedex.core;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Static file, stream and byte helpers: quiet close, whole-file reads and writes, line and
 * key=value readers, md5 hex digests and the Base64 codec (delegating to Base64).
 */
public final class ImageUtils {

    /** Standard Base64 without line breaks; bad input decodes to null. */
    public static final class Base64Codec {
        /**
         * Static, unlike encode and decodeString, which need the shared instance; a decoding error
         * yields null instead of an exception.
         */
        public static byte[] decode(String s) {
            try {
                return s == null ? null : Base64.decode(s);
            } catch (Base64DecodingException e) {
                return null;
            }
        }

        public String encode(byte[] b) {
            return b == null ? null : Base64.encode(b);
        }

        public String decodeString(String s) {
            byte[] b = decode(s);
            // The decoded bytes are turned into text through StringUtils.utf8String.
            return b == null ? null : StringUtils.utf8String(b, null);
        }
    }

    public static final Base64Codec encoder = new Base64Codec();

    /**
     * The same object as encoder; both names refer to one codec.
     */
    public static final Base64Codec decoder = encoder;

    private ImageUtils() {
    }

    /**
     * Null is ignored and an IOException from close is dropped.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignore) {
                // quiet close
            }
        }
    }

    public static byte[] dataFromFile(File f) {
        try {
            // A file that cannot be opened yields null.
            return dataFromStream(new FileInputStream(f));
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads to the end and closes the stream; null on failure. */
    public static byte[] dataFromStream(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads until end of stream in 8 KB chunks; the stream is closed by the finally block
            // whether or not reading succeeds.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Logger.w(e, "failed to read stream");
            return null;
        } finally {
            close(in);
        }
    }

    public static String decodeData(byte[] data, String charsetName) {
        try {
            // An unknown charset raises UnsupportedEncodingException, an IOException, so it also
            // yields null.
            return data == null ? null : new String(data, charsetName);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean deleteFile(File f) {
        return f != null && f.delete();
    }

    public static boolean writeBytesToFile(File f, byte[] data) {
        OutputStream out = null;
        try {
            // Replaces any existing file content.
            out = new FileOutputStream(f);
            out.write(data);
            return true;
        } catch (IOException e) {
            Logger.w(e, "failed to write %s", f);
            return false;
        } finally {
            close(out);
        }
    }

    public static boolean saveBitmap(Bitmap b, File f, Bitmap.CompressFormat fmt, int quality) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // Returns the bitmap's own compress result; false means the data was not written
            // completely.
            return b.compress(fmt, quality, out);
        } catch (IOException e) {
            Logger.w(e, "failed to save bitmap %s", f);
            return false;
        } finally {
            close(out);
        }
    }

    /** Adds each trimmed, non-empty line to out and closes the stream. */
    public static void linesFromStream(InputStream in, Collection<String> out) throws IOException {
        // Lines are decoded as UTF-8; an IOException propagates after the reader is closed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    out.add(line);
                }
            }
        } finally {
            close(reader);
        }
    }

    /**
     * Reads key=value lines (split at the first '=', both sides trimmed; blank lines and '#' comments
     * skipped) into target, or a new map when it is null, and closes the stream.
     */
    public static Map<String, String> mapFromStream(InputStream in, Map<String, String> target) throws IOException {
        Map<String, String> map = target != null ? target : new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                // Lines without '=' are skipped. For "a = b=c" the key is "a" and the value "b=c";
                // a later line with the same key overwrites the earlier value.
                if (line.length() == 0 || line.startsWith("#") || eq < 0) {
                    continue;
                }
                map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } finally {
            close(reader);
        }
        return map;
    }

    public static String md5(String s) {
        return s == null ? null : md5(StringUtils.getBytes(s));
    }

    /** 32 lowercase hex characters. */
    public static String md5(byte[] data) {
        try {
            // Each digest byte becomes two hex digits. For the byte 0x0f, the high nibble 0 gives
            // '0' and the low nibble 15 gives 'f'. Character.forDigit gives lowercase letters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
