/*
 * Puts an image into the device gallery and then launches an external upload activity with its
 * URI. This happens right away on a web-cache hit, or after the cache downloads the image. Pending
 * downloads live in three parallel lists, filled by uploadToPicasa and emptied by the two listener
 * callbacks, both of which hold the instance lock. The weakly held listener learns, for each
 * tracked download, whether the gallery insert worked.
 */
package com.jalvedex.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public final class PicasaUploader implements UrlConnection.UrlConnectionListener,
        ActivityCallback {

    public static interface PicasaListener {
        public void onPhotoPicasa(URL sourceUrl, URL indexedUrl, String title,
                boolean succeed);
    }

    /**
     * Parallel lists: the same index in each describes one pending download. Every add and remove
     * touches all three under the instance lock.
     */
    private ArrayList<ConnectionRequest> requests = new ArrayList<ConnectionRequest>(
            4);
    private ArrayList<URL> urls = new ArrayList<URL>(4);
    private ArrayList<String> titles = new ArrayList<String>(4);

    private WeakReference<PicasaListener> delegateRef;

    private Context context;

    public PicasaUploader(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void connectionFailed(UrlConnection conn, int errorCode) {
        ConnectionRequest finishedRequest = conn.getRequest();
        int idx = requests.indexOf(finishedRequest);
        if (idx >= 0) {
            PicasaListener delegate = getDelegate();
            if (delegate != null) {
                delegate.onPhotoPicasa(finishedRequest.getUrl(), urls.get(idx),
                        titles.get(idx), false);
            }

            requests.remove(idx);
            urls.remove(idx);
            titles.remove(idx);
        }
    }

    @Override
    public void connectionFinished(UrlConnection conn) {
        synchronized (this) {
            byte[] data = conn.getData();
            // Decoding and the gallery write run while the instance lock is held, so the other
            // callback and new registrations wait until they finish.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // insertImage returns the new gallery entry's URI as a string, and that URI is what
            // the uploader activity receives. It returns null when the insert fails.
            String inserted = MediaStore.Images.Media.insertImage(context
                    .getContentResolver(), bitmap, "Title", "orchard");
            // The upload activity is launched only when the insert returned a URI. The listener of
            // a tracked request is told either way, with succeed equal to whether the insert
            // worked.
            if (inserted != null) {
                uploadtoPicasa(Uri.parse(inserted));
            }

            synchronized (this) {
                ConnectionRequest finishedRequest = conn.getRequest();

                int idx = requests.indexOf(finishedRequest);
                if (idx >= 0) {
                    PicasaListener delegate = getDelegate();
                    if (delegate != null) {
                        delegate.onPhotoPicasa(finishedRequest.getUrl(), urls
                                .get(idx), titles.get(idx), inserted != null);
                    }

                    requests.remove(idx);
                    urls.remove(idx);
                    titles.remove(idx);
                }
            }
        }
    }

    public PicasaListener getDelegate() {
        return (this.delegateRef == null) ? null : this.delegateRef.get();
    }

    /**
     * Null clears the listener. Otherwise it is held weakly, so a collected listener simply
     * receives nothing.
     */
    public void setDelegate(PicasaListener delegate) {
        if (delegate == null) {
            this.delegateRef = null;
        } else {
            this.delegateRef = new WeakReference<PicasaListener>(delegate);
        }
    }

    /**
     * Returns 1 when a cached image was sent at once, and 0 when a download was queued and the
     * listener will be told on completion. Returns -1 for an empty uri, an unsupported device,
     * nothing to download, or a cached image that could not be put in the gallery.
     */
    public int uploadToPicasa(String uri, URL callbackUrl, String title) {
        if (uri == null || uri.length() == 0) {
            return -1;
        }

        // Checked before any cache work, so on an unsupported device the user sees a toast and
        // nothing is built or queued.
        if (!NetworkUtil.supportPicasa()) {
            UiUtils.showToast("Google Picasa is not supported on your device.",
                    0);
            return -1;
        }

        ConnectionRequest request = new ConnectionRequest();
        request.setDelegate(this);

        WebCache cache = AppContext.getWebCache();
        CachedFile resultFile = cache.fdFromPapayaUri(uri, callbackUrl,
                request);
        // A cache hit is handled synchronously. It returns 1 once the insert succeeded and the
        // intent was launched, and -1 if the gallery insert returned null.
        if (resultFile != null) {
            Bitmap bitmap = UiUtils.bitmapFromFD(resultFile);
            String inserted = MediaStore.Images.Media.insertImage(
                    context.getContentResolver(), bitmap, "Title", "orchard");
            if (inserted == null) {
                return -1;
            }
            uploadtoPicasa(Uri.parse(inserted));
            return 1;
        }

        // A request still without a URL after the cache lookup means there is nothing to download.
        if (request.getUrl() == null) {
            return -1;
        }

        // Registered before insertRequest, so a callback arriving as soon as the request is queued
        // still finds its entry.
        synchronized (this) {
            requests.add(request);
            urls.add(callbackUrl);
            titles.add(title);
        }

        cache.insertRequest(request);
        return 0;
    }

    /**
     * Builds an ACTION_SEND intent for a JPEG stream, fixed to one component by its package and
     * class name. It grants read access to the content URI so that activity can open the image,
     * then launches it through ActivityLauncher.
     */
    public void uploadtoPicasa(Uri uri) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setComponent(new ComponentName("com.google.android.apps.uploader",
            "com.google.android.apps.uploader.picasa.PicasaSettingsActivity"));
        ActivityLauncher.startActivity(intent);
    }

}
