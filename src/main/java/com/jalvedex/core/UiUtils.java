/*
 * Routes work to the main thread, converts dp to pixels, finds views by resource name, and loads,
 * scales and compresses pictures from the camera or gallery. All posting goes through one Handler
 * on the main looper, created on first use under the class lock. callInHandlerThread runs its task
 * inline on the main thread; from any other thread it posts a FutureTask and blocks for up to ten
 * seconds. A content URI is read twice: first for its bounds, to pick a power-of-two sample size,
 * then to decode, after which scale shrinks the result to the limits.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.jalvedex.view.PPYAbsoluteLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Static UI helpers: dispatch to the main ("handler") thread, density scaling, view lookup by
 * resource name, and the image and photo-intent pipeline.
 */
public final class UiUtils {
    /**
     * Shared by every post; handler() creates it lazily, and destroy only empties its queue, never
     * nulls it.
     */
    private static Handler handler;

    private UiUtils() {
    }

    /**
     * Only forces the handler into existence early; posting works without this call.
     */
    public static synchronized void initialize() {
        handler();
    }

    /** Drops pending callbacks; later posts still work. */
    public static synchronized void destroy() {
        if (handler != null) {
            // A FutureTask removed here never runs, so a thread waiting in callInHandlerThread
            // times out after ten seconds and gets its default value.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private static synchronized Handler handler() {
        if (handler == null) {
            // Bound to the main looper whatever thread creates it, so posts from any thread run on
            // the main thread.
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null from myLooper, which compares unequal, so the answer
        // is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void assertMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("not on the main thread");
        }
    }

    /** Always queues, even on the main thread. */
    public static void post(Runnable r) {
        handler().post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        handler().postDelayed(r, delayMs);
    }

    public static void runInHandlerThread(Runnable r) {
        post(r);
    }

    /** Runs the task on the main thread and waits; inline when already there. */
    public static <T> T callInHandlerThread(Callable<T> task, T defaultValue) {
        try {
            if (isMainThread()) {
                // Posting and then waiting here would block the very thread that must run the
                // task, so it would always time out.
                return task.call();
            }
            FutureTask<T> future = new FutureTask<T>(task);
            post(future);
            // On timeout, interruption or an exception from the task, the catch returns
            // defaultValue. A timed-out task stays queued and may still run later.
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.w(e, "callInHandlerThread failed");
            return defaultValue;
        }
    }

    public static int rp(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive dp: 3 dp at
        // density 1.5 is 4.5 + 0.5 = 5.0, which gives 5.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int rp(Context ctx, int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static View find(Activity activity, String idName) {
        // A missing view is only logged; the null goes back to the caller, who must check it.
        View v = activity.findViewById(ResourceIds.id(idName));
        if (v == null) {
            Logger.e("can't find view with id %s", idName);
        }
        return v;
    }

    public static View find(View root, String idName) {
        View v = root.findViewById(ResourceIds.id(idName));
        if (v == null) {
            Logger.e("can't find view with id %s", idName);
        }
        return v;
    }

    /** Moves child into parent, detaching it from another parent first; its layout params stay. */
    public static void addView(ViewGroup parent, View child, boolean detach) {
        ViewParent old = child.getParent();
        // Re-adding to the same parent returns early, since ViewGroup.addView throws
        // IllegalStateException for a child that already has a parent. That same exception follows
        // when detach is false and the child belongs to another group.
        if (old == parent) {
            return;
        }
        if (detach && old instanceof ViewGroup) {
            ((ViewGroup) old).removeView(child);
        }
        parent.addView(child);
    }

    /**
     * Accepts any Object; non-Views and views without a ViewGroup parent are ignored.
     */
    public static void removeFromSuperView(Object view) {
        if (view instanceof View) {
            ViewParent parent = ((View) view).getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView((View) view);
            }
        }
    }

    public static void setVisibility(Object view, int visibility) {
        if (view instanceof View) {
            ((View) view).setVisibility(visibility);
        }
    }

    public static PPYAbsoluteLayout.LayoutParams rawPPYAbsoluteLayoutParams(Context ctx, int w, int h, int x, int y) {
        // All four values are in dp and are converted with the given context's density.
        return new PPYAbsoluteLayout.LayoutParams(rp(ctx, w), rp(ctx, h), rp(ctx, x), rp(ctx, y));
    }

    /** An opaque colour from 0xRRGGBB. */
    public static int color(int rgb) {
        // The OR forces the alpha byte to FF whatever the input holds, so 0x336699 becomes
        // 0xFF336699.
        return 0xFF000000 | rgb;
    }

    public static int getOrientation(Activity a) {
        // A null activity falls back to the application context's configuration.
        Context ctx = a != null ? a : AppFacade.getApplicationContext();
        return ctx.getResources().getConfiguration().orientation;
    }

    public static WindowManager getWindowManager(Context ctx) {
        return (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Slides in from the edge the gravity names. */
    public static Animation makeSlideAnimation(int gravity) {
        int v = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        // from is a fraction of the view's own height. TOP starts one height above the final spot,
        // BOTTOM one height below, and any other vertical gravity half a height below. The x
        // offset stays at 0.
        float from = v == Gravity.TOP ? -1f : v == Gravity.BOTTOM ? 1f : 0.5f;
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, 0f);
    }

    public static void showToast(final CharSequence text, final int duration) {
        // Toast must be made on a looper thread, so other threads repost the same call to the main
        // thread.
        if (!isMainThread()) {
            post(new Runnable() {
                public void run() {
                    showToast(text, duration);
                }
            });
            return;
        }
        Toast.makeText(AppFacade.getApplicationContext(), text, duration).show();
    }

    /** UiUtils keeps no bitmaps of its own. */
    public static void forceClearBitmap() {
    }

    public static Bitmap bitmapFromFD(CachedFile fd) {
        // A null file, a failed open or a stream BitmapFactory cannot decode all give null.
        if (fd == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = fd.openInput();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.w(e, "can't decode bitmap");
            return null;
        } finally {
            ImageUtils.close(in);
        }
    }

    public static Drawable drawableFromFD(CachedFile fd) {
        Bitmap b = bitmapFromFD(fd);
        return b == null ? null : new BitmapDrawable(AppFacade.getApplicationContext().getResources(), b);
    }

    public static byte[] compressBitmap(Bitmap b, Bitmap.CompressFormat fmt, int quality) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A false return from compress gives null, not a partial array; the stream lives only
            // in memory.
            return b.compress(fmt, quality, out) ? out.toByteArray() : null;
        } catch (Exception e) {
            Logger.w(e, "can't compress bitmap");
            return null;
        }
    }

    /** Decodes a picked image, subsampled and scaled to fit inside maxW x maxH, keeping its aspect. */
    public static Bitmap createScaledBitmap(ContentResolver cr, Uri uri, int maxW, int maxH, boolean keepAspect) {
        InputStream in = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            opts.inJustDecodeBounds = true;
            in = cr.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            ImageUtils.close(in);
            int sample = 1;
            // sample doubles while one more halving still leaves both sides at or above the
            // limits. For 4000x3000 into 800x600: 2 passes (2000x1500), 4 passes (1000x750), 8
            // fails (500 < 800). So the decode is 1000x750, and scale then makes it 800x600.
            while (opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH) {
                sample *= 2;
            }
            // New options, so inJustDecodeBounds from the first pass does not carry over.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            in = cr.openInputStream(uri);
            // decodeStream can return null, which scale passes straight through.
            return scale(BitmapFactory.decodeStream(in, null, opts), maxW, maxH, keepAspect);
        } catch (Exception e) {
            Logger.w(e, "can't load image %s", uri);
            return null;
        } finally {
            ImageUtils.close(in);
        }
    }

    /** The thumbnail the camera returns in the "data" extra, scaled as above. */
    public static Bitmap getCameraBitmap(Activity a, Intent data, int maxW, int maxH, boolean keepAspect) {
        if (data == null || data.getExtras() == null) {
            return null;
        }
        // Any extra that is not a Bitmap, including a missing one, gives null.
        Object bmp = data.getExtras().get("data");
        return bmp instanceof Bitmap ? scale((Bitmap) bmp, maxW, maxH, keepAspect) : null;
    }

    private static Bitmap scale(Bitmap b, int maxW, int maxH, boolean keepAspect) {
        // Never enlarges: a bitmap already within both limits is returned as is, and so is null.
        if (b == null || (b.getWidth() <= maxW && b.getHeight() <= maxH)) {
            return b;
        }
        int w = maxW;
        int h = maxH;
        if (keepAspect) {
            // The smaller ratio makes both sides fit: 1000x750 into 800x800 gives min(0.8, 1.067)
            // = 0.8, so 800x600. Without keepAspect the image is stretched to exactly maxW x maxH.
            // Math.max keeps each side at least 1, since createScaledBitmap rejects sizes of zero.
            float f = Math.min((float) maxW / b.getWidth(), (float) maxH / b.getHeight());
            w = Math.max(1, Math.round(b.getWidth() * f));
            h = Math.max(1, Math.round(b.getHeight() * f));
        }
        return Bitmap.createScaledBitmap(b, w, h, true);
    }

    public static void startCameraActivity(Activity a, int requestCode) {
        // With no output URI given, the camera returns a small thumbnail in the "data" extra,
        // which getCameraBitmap reads in onActivityResult under this requestCode.
        a.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
    }

    public static void startGalleryActivity(Activity a, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Limits the picker to images; the returned URI is the kind createScaledBitmap reads.
        intent.setType("image/*");
        a.startActivityForResult(intent, requestCode);
    }
}
