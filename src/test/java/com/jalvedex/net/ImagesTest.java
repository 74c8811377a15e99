/*
 * Checks that images reach views through the web cache and that the cache's content provider
 * serves those files. The first test logs in and lets a lazy image view fetch an icon from the
 * test server. It then drives a second fetch by hand: a cache miss returns null and fills a
 * ConnectionRequest, which is started and awaited. The resulting content URI is opened through the
 * provider, and its bytes are compared with a direct download. The second test writes one file
 * inside the cache directory and one beside it, and expects the provider to open only the inside
 * one.
 */
package com.jalvedex.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.CacheScheme;
import com.jalvedex.core.ConnectionRequest;
import com.jalvedex.core.ImageUtils;
import com.jalvedex.core.PapayaConfig;
import com.jalvedex.core.UrlConnection;
import com.jalvedex.core.WebCache;
import com.jalvedex.stub.SdkServer;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.web.PapayaWebContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Images come through the web cache; the content provider serves the cached files by their cache URIs. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    /**
     * The nanoTime suffix makes the query differ on every run, so the first lookup below is a
     * cache miss even if an earlier run cached an icon.
     */
    private static final String ICON = "getgroupicon?cid=5&v=" + System.nanoTime();
    private static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    /**
     * True only once the view holds a BitmapDrawable with a non-null bitmap; any other drawable
     * type, or none, counts as not shown.
     */
    private static boolean shows(LazyImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    @Test
    public void imagesLoadThroughTheWebCacheAndTheProviderServesThem() throws Exception {
        Net.loggedIn(server);
        final LazyImageView view = new LazyImageView(AppFacade.getApplicationContext());
        view.setImageUrl("appicon?id=7");
        TestSupport.await("image view", new Callable<Boolean>() {
            public Boolean call() {
                return shows(view);
            }
        });
        // The relative URL reached the server with its id parameter intact.
        assertEquals("7", server.last("appicon").param("id"));

        // a dialog icon: a cache miss fills the request, which fetches the image into the cache
        WebCache cache = AppContext.getWebCache();
        final ConnectionRequest request = new ConnectionRequest();
        final AtomicBoolean done = new AtomicBoolean();
        request.setDelegate(new UrlConnection.UrlConnectionAdapter() {
            public void connectionFinished(UrlConnection connection) {
                done.set(true);
            }
        });
        assertNull(cache.fdFromPapayaUri(ICON, PapayaConfig.defaultWebUrl, request));
        // Starting the filled request sends it; the delegate's connectionFinished sets done, which
        // the await below polls.
        request.start(true);
        TestSupport.await("icon", new Callable<Boolean>() {
            public Boolean call() {
                return done.get();
            }
        });
        // With the icon now cached, the same lookup yields a URI with the cache-scheme prefix, so
        // no request is needed and null is passed for it.
        String uri = cache.contentUriFromPapayaUri(ICON, PapayaConfig.defaultWebUrl, null);
        assertTrue(uri, uri.startsWith(CacheScheme.PREFIX));

        // The provider is registered under the authority taken from the cache prefix, so the cache
        // URI resolves to this provider.
        PapayaWebContentProvider provider = Robolectric.setupContentProvider(PapayaWebContentProvider.class,
                Uri.parse(CacheScheme.PREFIX).getAuthority());
        // read through the descriptor itself: closing a ParcelFileDescriptor needs java.io opened to Robolectric
        byte[] served = ImageUtils.dataFromStream(
                new FileInputStream(provider.openFile(Uri.parse(uri), "r").getFileDescriptor()));
        // The served bytes must equal a fresh download of the same icon path resolved against the
        // default web URL.
        assertArrayEquals(ImageUtils.dataFromStream(new URL(PapayaConfig.defaultWebUrl, ICON).openStream()), served);

        LazyImageView cached = new LazyImageView(AppFacade.getApplicationContext());
        cached.setImageUrl(uri);
        // A cache URI is shown at once, with no await, unlike the remote URL loaded at the start.
        assertTrue(shows(cached));
    }

    @Test
    public void providerServesNothingOutsideTheCache() throws Exception {
        File dir = AppContext.getWebCache().getCacheDir();
        ImageUtils.writeBytesToFile(new File(dir, "inside"), new byte[] { 1 });
        ImageUtils.writeBytesToFile(new File(dir.getParentFile(), "outside"), new byte[] { 2 });
        PapayaWebContentProvider provider = new PapayaWebContentProvider();
        assertNotNull(provider.openFile(Uri.parse(CacheScheme.PREFIX + "inside"), "r"));
        // A path that climbs out of the cache directory yields null even though the target file
        // exists.
        assertNull(provider.openFile(Uri.parse(CacheScheme.PREFIX + "../outside"), "r"));
    }
}
