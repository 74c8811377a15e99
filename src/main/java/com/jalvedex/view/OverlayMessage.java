/*
 * Shows a short floating notice (icon, text, optional arrow) in its own system-alert window
 * through the WindowManager, sliding it in and removing it after a timeout or a tap. The static
 * helpers build a content view, copy the caller's gravity, alpha (0–100) and timeout onto a new
 * instance, wire an optional link, then call show(). show() adds the view to the window manager
 * and schedules a HideTask; hide() cancels that task and removes the view. Clicks always reach
 * onClick, which hides first and then forwards to the listener stored by setOnClickListener.
 */
package com.jalvedex.view;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.CancelableTask;
import com.jalvedex.core.Logger;
import com.jalvedex.core.PapayaConfig;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;

public class OverlayMessage extends FrameLayout implements android.view.View.OnClickListener {

    /**
     * Default auto-hide delay in milliseconds, used until the static helpers or setHideTimeout
     * replace it.
     */
    public static final int DEFAULT_TIMEOUT = 5000;
    /**
     * Listener forwarded by onClick after hiding; kept here because setOnClickListener is
     * overridden and never registers with the View.
     */
    private View.OnClickListener clickListener;
    private View contentView;
    private int hideTimeout;
    private int gravity;
    private HideTask hideTask;
    /**
     * Window opacity from 0 to 1, copied into the window LayoutParams on each show().
     */
    private float alpha;
    private WindowManager windowManager;
    
    /**
     * Builds and shows a one-line notice from the application context; with no context nothing is
     * shown, and any exception is swallowed so callers never see a failure. time is the auto-hide
     * delay in ms, where zero or less keeps the notice until tapped or hidden.
     */
    public static void showMessage(String imageUrl, String text, final String url,
            int time, int gravity, int alpha) {
        try {
            final Context ctx = AppFacade.getApplicationContext();
            if (ctx != null) {
                OverlayMessageView<LazyImageView> contentView = new OverlayMessageView<LazyImageView>(
                        ctx, new LazyImageView(ctx));
                contentView.getImageView().setImageUrl(imageUrl);
                contentView.getTextView().setText(text);
                OverlayMessage message = new OverlayMessage(ctx, contentView);
                message.setGravity(gravity);
                // Converts a percentage to the 0–1 window alpha, e.g. 80 becomes 0.8f.
                message.alpha = alpha / 100.f;
                message.hideTimeout = time;
                // The arrow is shown only when there is a link, and tapping then opens that link;
                // without one a tap just hides the notice.
                if (!StringUtils.isEmpty(url)) {
                    contentView.getAccessoryView().setVisibility(View.VISIBLE);
                    message.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SocialManager.getInstance().showURL(ctx, url);
                        }
                    });
                } else {
                    contentView.getAccessoryView().setVisibility(View.GONE);
                }
                message.show();
            }
        } catch (Exception e) {
        }
    }
    
    public static void showTitleMessage(String title,
            String imageUrl, String text, final String url,
            int time, int gravity, int alpha) {
        try {
            final Application ctx = AppFacade.getApplicationContext();
            if (ctx != null) {
                OverlayTitleMessageView<LazyImageView> contentView = new OverlayTitleMessageView<LazyImageView>(
                        ctx, new LazyImageView(ctx));
                // Falls back to the app label when no title is given.
                contentView.getTitleView().setText(StringUtils.isEmpty(title) ? PapayaConfig.appLabel : title);
                contentView.getImageView().setImageUrl(imageUrl);
                contentView.getTextView().setText(text);
                OverlayMessage message = new OverlayMessage(ctx, contentView);
                message.setGravity(gravity);
                message.alpha = alpha / 100.f;
                message.hideTimeout = time;
                if (!StringUtils.isEmpty(url)) {
                    contentView.getAccessoryView().setVisibility(View.VISIBLE);
                    message.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String title = null;
                            String _url = url;

                            // an optional title may precede the url, separated by '|'
                            int index = url.indexOf('|');
                            // For "News|page", index is 4, so title becomes "News" and _url
                            // "page"; with no '|' title stays null and the whole string is the
                            // address.
                            if (index >= 0) {
                                title = url.substring(0, index);
                                _url = url.substring(index + 1);
                            }
                            SocialManager.getInstance().showWebActivity(null, _url, title, true);
                        }
                    });
                } else {
                    contentView.getAccessoryView().setVisibility(View.GONE);
                }
                message.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts with a 5 s timeout, top gravity and 0.95 alpha; the window manager is taken from the
     * given context now but show(Context) may replace it.
     */
    public OverlayMessage(Context context, View contentView) {
        super(context);
        hideTimeout = DEFAULT_TIMEOUT;
        gravity = Gravity.TOP;
        alpha = 0.95f;
        windowManager = UiUtils.getWindowManager(context);
        this.contentView = contentView;
        addView(contentView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Registers this view as its own listener so every tap runs onClick, which hides before
        // calling any user listener.
        super.setOnClickListener(this);
    }

    public int getGravity() {
        return gravity;
    }

    public int getHideTimeout() {
        return hideTimeout;
    }

    /**
     * Cancels the pending auto-hide so it cannot fire later, and removes the view only while it is
     * attached, since removing an unattached view from the window manager throws.
     */
    public void hide() {
        CancelableTask.cancelTask(hideTask);
        try {
            if (windowManager != null && getParent() != null) {
                windowManager.removeView(this);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            super.onAttachedToWindow();
            if (contentView != null && windowManager != null) {
                // Builds a slide that matches the gravity and plays it as a layout animation over
                // the content child each time the window is attached.
                Animation animation = UiUtils.makeSlideAnimation(gravity);
                animation.setDuration(667);
                LayoutAnimationController controller = new LayoutAnimationController(animation);
                setLayoutAnimation(controller);
                startLayoutAnimation();
            }
        } catch (Exception e) {
            Logger.w(e, "Failed to onAttachedToWindow");
        }
    }

    /**
     * Hides first, then passes this overlay, not the clicked child, to the stored listener; errors
     * from either step are swallowed.
     */
    @Override
    public void onClick(View v) {
        try {
            hide();
            if (clickListener != null) {
                clickListener.onClick(this);
            }
        } catch (Exception e) {
        }
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setHideTimeout(int hideTimeout) {
        this.hideTimeout = hideTimeout;
    }

    /**
     * Stores the listener instead of registering it, so the self-listener set in the constructor
     * stays in place.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    public void show() {
        show(null);
    }

    /**
     * Detaches any earlier showing first, because adding a view that is already in a window
     * throws; a non-null ctx switches which window manager is used.
     */
    public void show(Context ctx) {
        try {
            if (getParent() != null) {
                windowManager.removeView(this);
            }
        } catch (Exception e) {
        }
        if (ctx != null) {
            windowManager = UiUtils.getWindowManager(ctx);
        }
        try {
            if (windowManager != null) {
                android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Offsets the window from its gravity edge by 8% of the screen height.
                params.verticalMargin = 0.08f;
                params.alpha = alpha;
                params.gravity = gravity;
                params.windowAnimations = android.R.style.Animation_Toast;
                params.format = PixelFormat.TRANSLUCENT;
                // A system-alert window is used so the notice can be added from the application
                // context, outside any activity.
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                windowManager.addView(this, params);
            } else {
                Logger.w("wm is null");
            }
        } catch (Exception e) {
            Logger.w(e, "Failed to showInContext");
        }
        // Any earlier timer is cancelled so it cannot hide this newer showing early; a timeout of
        // zero or less leaves no timer at all.
        CancelableTask.cancelTask(hideTask);
        if (hideTimeout > 0) {
            hideTask = new HideTask();
            UiUtils.postDelayed(hideTask, hideTimeout);
        }
    }

    /**
     * Delayed task posted by show() that hides its owning overlay when it runs.
     */
    final class HideTask extends CancelableTask {
        private OverlayMessage owner = OverlayMessage.this;

        @Override
        protected final void runTask() {
            this.owner.hide();
        }
    }
}
