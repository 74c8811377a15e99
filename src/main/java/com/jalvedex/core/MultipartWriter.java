/*
 * Produces a multipart/form-data body on a caller's stream. createBoundary and getContentType give
 * the boundary and header value, and createConnection gives a POST connection whose output stream
 * can be wrapped. Parts are written one after another, each opened by "--" plus the boundary, and
 * close must come last, since it writes the closing "--boundary--" line and closes the stream.
 */
package com.jalvedex.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * Writes a multipart/form-data body (CRLF line ends) for uploads.
 */
public final class MultipartWriter {
    private static final Random random = new Random();

    private final OutputStream out;

    private final String boundary;

    public MultipartWriter(OutputStream out, String boundary) {
        this.out = out;
        this.boundary = boundary;
    }

    /** A connection set up for a POST body. */
    public static URLConnection createConnection(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setDoInput(true);
        c.setUseCaches(false);
        c.setRequestMethod("POST");
        return c;
    }

    public static String createBoundary() {
        // Random hex plus the current time in hex; "----jalvedex" is only a prefix.
        return "----jalvedex" + Long.toHexString(random.nextLong()) + Long.toHexString(System.currentTimeMillis());
    }

    public static String getContentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeField(String name, String value) throws IOException {
        // A blank line (CRLF CRLF) ends the part headers; a null value is written as empty
        // content.
        write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        write(StringUtils.nullAsEmpty(value));
        write("\r\n");
    }

    /** Copies the stream into a file part and closes it. */
    public void writeFile(String name, String type, String fileName, InputStream data) throws IOException {
        try {
            writeFileHeader(name, type, fileName);
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns 0 or less; the finally block closes the
            // input even when writing fails.
            while ((n = data.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            write("\r\n");
        } finally {
            ImageUtils.close(data);
        }
    }

    public void writeFile(String name, String type, String fileName, byte[] data) throws IOException {
        writeFileHeader(name, type, fileName);
        out.write(data);
        write("\r\n");
    }

    private void writeFileHeader(String name, String type, String fileName) throws IOException {
        // The Content-Type is always application/octet-stream; the type argument goes into
        // Content-Transfer-Encoding.
        write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: " + type + "\r\n\r\n");
    }

    /** Writes the closing boundary, then flushes and closes the stream. */
    public void close() throws IOException {
        write("--" + boundary + "--\r\n");
        out.flush();
        out.close();
    }

    private void write(String s) throws IOException {
        out.write(StringUtils.getBytes(s));
    }
}
