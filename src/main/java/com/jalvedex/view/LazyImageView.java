/*
 * Shows an image loaded from a URL string, with a default drawable in place until the bitmap
 * arrives. setImageUrl picks one of three sources: a content URL read at once through the web
 * cache, a bitmap already in UrlConnection's cache, or a new ConnectionRequest whose outcome comes
 * back through connectionFinished or connectionFailed. The request field holds the one pending
 * download, and callbacks act only while their connection's request is still that field, so
 * answers to replaced requests are dropped. Every bitmap passes through setBitmapWithAnimation,
 * which fades it in while maxAnimationCount allows.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.jalvedex.core.ActivityCallback;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.ConnectionRequest;
import com.jalvedex.core.ContentUrl;
import com.jalvedex.core.JsonApi;
import com.jalvedex.core.Logger;
import com.jalvedex.core.UrlConnection;
import com.jalvedex.core.UiUtils;

import java.net.URL;

public class LazyImageView extends ImageView implements UrlConnection.UrlConnectionListener, ActivityCallback {
    public static final ColorMatrixColorFilter GREYSCALE_FILTER = new ColorMatrixColorFilter(new float[] { .3f, .59f, .11f, 0, 0, .3f, .59f, .11f, 0, 0, .3f, .59f, .11f, 0, 0, 0, 0, 0, 1, 0 });
    private String imageUrl;
    /**
     * Pending download, or null when none is in flight; cancelled and cleared when the URL changes
     * and cleared by either callback.
     */
    private ConnectionRequest request;
    private Drawable defaultDrawable;
    private boolean roundedCorner = false;
    /**
     * Remaining fade-ins: 0 disables the fade, a positive value drops by one per fade, and a
     * negative value is never decremented, so every bitmap fades.
     */
    private int maxAnimationCount = 1;
    private boolean grayscaled = false;
    public LazyImageView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public LazyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public LazyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void connectionFailed(UrlConnection conn, int statusCode) {
        // A replaced request's failure leaves the current one pending.
        if (conn.getRequest() == this.request) {
            this.request = null;
        }
    }

    @Override
    public void connectionFinished(UrlConnection conn) {
        if (conn.getRequest() == this.request) {
            try {
                // Cleared before the bitmap is set, so an exception in setBitmapWithAnimation
                // still leaves no pending request recorded.
                this.request = null;
                this.setBitmapWithAnimation(conn.getBitmap());
            } catch (Exception e) {
                Logger.w("Failed to execute bitmap callback: %s", e);
            }
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getMaxAnimationCount() {
        return maxAnimationCount;
    }

    public boolean isGrayscaled() {
        return grayscaled;
    }

    public boolean isRoundedCorner() {
        return roundedCorner;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        this.setAnimation(null);
    }

    protected void setBitmapWithAnimation(Bitmap bitmap) {
        this.setImageDrawable(new BitmapDrawable(bitmap));
        // With the default of 1, the first bitmap fades in over 667 ms and the count drops to 0,
        // so later bitmaps appear at once.
        if (maxAnimationCount == 0) return;
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(667);
        this.startAnimation(animation);
        if (maxAnimationCount > 0) maxAnimationCount--;
    }

    public void setDefaultDrawable(Drawable drawable) {
        // The new default replaces the shown image only when the view is empty or still shows the
        // previous default, so a loaded image stays.
        if (getDrawable() == null || getDrawable() == defaultDrawable) {
            setImageDrawable(drawable);
        }
        defaultDrawable = drawable;
    }

    public void setGrayScaled(boolean flag) {
        grayscaled = flag;
        if (flag) setColorFilter(GREYSCALE_FILTER);
        else setColorFilter(null);
    }

    public void setImageUrl(String urlStr) {
        try {
            // Setting the same URL again does nothing and leaves any request running; a null
            // current URL always passes, even when urlStr is null too.
            if (this.imageUrl == null || !this.imageUrl.equals(urlStr)) {
                this.imageUrl = urlStr;
                this.setImageDrawable(defaultDrawable);
                if (request != null) {
                    // Once cleared, a late callback from the old connection no longer matches
                    // this.request and is ignored.
                    request.cancel();
                    request = null;
                }
                if (urlStr != null && urlStr.length() > 0) {
                    if (ContentUrl.isContentUrl(urlStr)) {
                        this.setBitmapWithAnimation(UiUtils.bitmapFromFD(AppContext.getWebCache().fdFromContentUrl(urlStr)));
                    } else {
                        URL url = JsonApi.createURL(urlStr);
                        // When createURL returns null, the default drawable stays.
                        if (url != null) {
                            Bitmap bitmap = UrlConnection.getCachedBitmap(url);
                            if (bitmap != null) {
                                this.setBitmapWithAnimation(bitmap);
                            } else {
                                this.request = new ConnectionRequest(url, true);
                                this.request.setRequireSid(false);
                                // Routes completion to connectionFinished and failure to
                                // connectionFailed.
                                this.request.setDelegate(this);
                                this.request.start(false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here is only logged, leaving the default drawable shown.
            Logger.w("Failed to setImageUrl: %s", e);
        }
    }

    public void setMaxAnimationCount(int maxAnimationCount) {
        this.maxAnimationCount = maxAnimationCount;
    }

    public void setRoundedCorner(boolean roundedCorner) {
        this.roundedCorner = roundedCorner;
    }
}
