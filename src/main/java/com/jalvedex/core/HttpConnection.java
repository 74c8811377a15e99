/*
 * Runs one HTTP exchange on whatever thread calls run and reports the result through
 * UrlConnection's fire methods. A request of type HttpPostRequest is passed whole to JsonApi, and
 * the bytes it returns become the connection data. Any other request opens an HttpURLConnection
 * and may stream multipart parts into it. It then requires status 200 and copies the body either
 * into a temporary file that replaces the save file, or into memory. The volatile cancelled flag
 * is polled between reads, so cancel stops the copy early and the run ends as a failure.
 */
package com.jalvedex.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpConnection extends UrlConnection implements Runnable {
    /**
     * Set by cancel and read by the read loops. Being volatile, the loop sees the change without
     * locking. Nothing here resets it, so once cancelled, a connection stays cancelled.
     */
    private volatile boolean cancelled = false;

    public HttpConnection(ConnectionRequest request) {
        super(request);
    }

    public HttpConnection(ConnectionRequest request, UrlConnectionListener listener) {
        super(request, listener);
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        // JsonApi performs this POST exchange itself. A null result is reported as failure code 0,
        // and an exception as -1.
        if (request instanceof HttpPostRequest) {
            try {
                HttpPostRequest postRequest = (HttpPostRequest) request;
                byte[] data = null;
                // The body source is chosen in a fixed order: a raw string body first, then string
                // fields when isFieldString is true, otherwise byte-valued fields.
                if (postRequest.getData() != null) {
                    data = JsonApi.contentFromPOSTString(postRequest.getUrl(), postRequest.getData(),
                            postRequest.mode);
                } else {
                    if (postRequest.isFieldString()) {
                        data = JsonApi.contentFromPOSTDict(postRequest.getUrl(), postRequest.getParams(),
                                postRequest.mode);
                    } else {
                        data = JsonApi.contentFromPOSTByteDict(postRequest.getUrl(), postRequest.getByteParams(),
                                postRequest.mode);
                    }
                }
                // setData runs before either callback so listeners can read getData. With null it
                // records a length of 0.
                setData(data);
                if (data != null) {
                    fireConnectionFinished();
                } else {
                    fireConnectionFailed(0);
                }
            } catch (Exception e) {
                Logger.w(e, "http connection failed");
                fireConnectionFailed(-1);
            }
        } else {
            // A pooled 1024-byte buffer shared by both read loops. The outer finally returns it to
            // the pool on every path.
            byte[] buf = StringUtils.acquireBytes(1024);
            HttpURLConnection connection = null;
            URL url = null;
            try {
                // Reset so the counter covers only the body bytes read in this run.
                dataLength = 0;
                url = request.getUrl();
                String boundary = null;
                // The same boundary string goes into the Content-Type header and to the
                // MultipartWriter below. If they differed, the parts could not be separated by the
                // receiver.
                if (request.parts != null) { // multipart form
                    connection = (HttpURLConnection) MultipartWriter.createConnection(url);
                    boundary = MultipartWriter.createBoundary();
                    connection.setRequestProperty("Content-Type", MultipartWriter.getContentType(boundary));
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }
                // The session key is sent as the social-sid header. A null key is only logged, and
                // the request still proceeds.
                if (request.isRequireSid()) { // sid is required
                    if (Session.getInstance().getSessionKey() == null) {
                        Logger.e("sid should NOT be null");
                    }
                    connection.setRequestProperty("social-sid", Session.getInstance().getSessionKey());
                }
                JsonApi.addSignatureHeaders(connection);
                connection.setRequestProperty("Accept-Encoding", "gzip");
                // Timeouts are in milliseconds. Connect uses the request value when positive, else
                // 45000. Read uses a positive request value first, then 60000, or 180000 when
                // longTimeout is set; for example, readTimeout 0 with longTimeout true gives
                // 180000.
                connection.setConnectTimeout(request.connectTimeout > 0 ? request.connectTimeout : 45000);
                if (request.readTimeout > 0) {
                    connection.setReadTimeout(request.readTimeout);
                } else if (!request.longTimeout) {
                    connection.setReadTimeout(60000);
                } else {
                    connection.setReadTimeout(180000);
                }
                // Without parts, connect opens the link here. With parts, getOutputStream opens
                // it, each part is written, and the writer is closed before the response code is
                // read.
                if (request.parts == null) {
                    connection.connect();
                } else {
                    MultipartWriter mw = new MultipartWriter(connection.getOutputStream(), boundary);
                    // Entries with a null key are skipped. The pair's first value selects the
                    // kind: 0 writes a string field, 1 opens the cached file named by the string
                    // value, 2 writes the byte array as a file part, and any other value is
                    // ignored.
                    for (Map.Entry<String, Pair<Integer, Object>> entry : request.parts.entrySet()) {
                        if (entry.getKey() != null) {
                            Pair<Integer, Object> pair = entry.getValue();
                            if (pair.first == 0) { // param part
                                mw.writeField(entry.getKey(), (String) pair.second);
                            } else if (pair.first == 1) { // file part
                                mw.writeFile(entry.getKey(), "binary", entry.getKey(),
                                        CachedFile.fromPriaContentUrl((String) pair.second).openInput());
                            } else if (pair.first == 2) {
                                mw.writeFile(entry.getKey(), "binary", entry.getKey(), (byte[]) pair.second);
                            }
                        }
                    }
                    mw.close();
                }
                // getResponseCode waits for the reply. If redirects were followed, getURL differs
                // from the requested URL, and that final URL is kept as the redirect URL.
                int code = connection.getResponseCode();
                if (!connection.getURL().equals(url)) {
                    setRedirectUrl(connection.getURL());
                }
                // Only 200 counts as success. Any other status, for example 404, is passed on as
                // the failure code.
                if (code != HttpURLConnection.HTTP_OK) {
                    Logger.w("http connection failed: " + code);
                    fireConnectionFailed(code);
                } else {
                    File saveFile = request.getSaveFile();
                    if (saveFile != null) {
                        // download into a temporary file, then move it into place
                        File tmpFile = new File(saveFile.getAbsolutePath() + ".tmp");
                        InputStream is = null;
                        FileOutputStream fos = null;
                        boolean succeed = false;
                        try {
                            is = JsonApi.getInputStream(connection);
                            fos = new FileOutputStream(tmpFile);
                            int len;
                            while (!cancelled) {
                                len = is.read(buf);
                                if (len == -1) break;
                                dataLength += len;
                                fos.write(buf, 0, len);
                            }
                            // On cancel the existing save file is left as it was. Otherwise it is
                            // deleted and the temp file renamed into its place, and a rename that
                            // returns false counts as failure.
                            if (!cancelled) {
                                ImageUtils.deleteFile(saveFile);
                                succeed = tmpFile.renameTo(saveFile);
                            } else succeed = false;
                        } catch (Exception e) {
                            Logger.e(e, "Failed to save to file %s", saveFile);
                            succeed = false;
                        } finally {
                            ImageUtils.close(is);
                            ImageUtils.close(fos);
                            // Removes partial downloads left by errors or cancel. After a
                            // successful rename nothing exists at the temp path any more.
                            ImageUtils.deleteFile(tmpFile);
                        }
                        if (succeed)  {
                            // The length is read from the file on disk rather than the byte
                            // counter, so it describes what was actually kept.
                            setDataLength(saveFile.length());
                            fireConnectionFinished();
                        } else {
                            setDataLength(-1);
                            // -2 covers a body that was cancelled or could not be read or saved.
                            // Exceptions outside this branch are reported as -1 by the outer
                            // catch.
                            fireConnectionFailed(-2);
                        }
                    } else {
                        InputStream is = null;
                        ByteArrayOutputStream baos = null;
                        boolean success = false;
                        try {
                            is = JsonApi.getInputStream(connection);
                            // Pre-sizes the buffer to Content-Length when the server sends it. An
                            // unknown length (-1) falls back to 1024, and the stream grows as
                            // needed.
                            baos = new ByteArrayOutputStream(connection.getContentLength() == -1 ? 1024 : connection.getContentLength());
                            int len;
                            while (!cancelled) {
                                len = is.read(buf);
                                if (len == -1) break;
                                dataLength += len;
                                baos.write(buf, 0, len);
                            }
                            // A read exception leaves success false, just as cancel does, so both
                            // end with length -1 and code -2.
                            success = !cancelled;
                        } catch (Exception e) {
                            Logger.w(e, "Failed to get data from %s", url);
                        } finally {
                            ImageUtils.close(is);
                            ImageUtils.close(baos);
                        }
                        if (success) {
                            // Data is stored only after a complete read. setData may also unwrap a
                            // composite response before listeners see it.
                            setData(baos.toByteArray());
                            fireConnectionFinished();
                        } else {
                            setDataLength(-1);
                            fireConnectionFailed(-2);
                        }
                    }
                }
            } catch (Exception e) {
                // Catches failures while opening, configuring, writing parts or reading the
                // status, and reports them as -1.
                Logger.w(e, "http connection failed");
                fireConnectionFailed(-1);
            } finally {
                StringUtils.releaseBytes(buf);
            }
        }
    }
}
