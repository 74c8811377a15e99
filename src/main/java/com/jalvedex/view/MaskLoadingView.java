/*
 * Covers its parent with a transparent, clickable layer holding a LoadingView, placed by a style
 * (fill or wrap width) and a position (center, top or bottom). Showing it through showInView or
 * setVisibility(VISIBLE) posts a TimeoutTask that, after 10 seconds, switches the label to a
 * timeout message; hiding it or making it invisible cancels that task. Starting a task always
 * cancels the previous one first, so only the latest can change the text.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.UiUtils;

public class MaskLoadingView extends RelativeLayout implements ViewControl {
    private LoadingView loadingView;
    private int style;
    private int position;
    private TimeoutTask timeoutTask;

    @SuppressWarnings("SameParameterValue")
    public MaskLoadingView(Context context, int style, int position) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
        // Being clickable makes the mask consume touches on its area instead of passing them to
        // views beneath it.
        this.setClickable(true);
        this.position = position;
        this.style = style;
        this.setupViews();
    }

    public MaskLoadingView(Context context) {
        // Defaults to a wrap-width box at the bottom.
        this(context, 1, 2);
    }

    private void setupViews() {
        this.loadingView = new LoadingView(getContext());

        // Width is -1 (MATCH_PARENT) for FILL and -2 (WRAP_CONTENT) for any other style; height
        // always wraps.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.style == 0 ? -1 : -2, -2);
        if (this.position == 0) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            // Any position other than CENTER or BOTTOM, unknown values included, aligns to the
            // top.
            params.addRule(this.position == 2 ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        params.setMargins(0, 0, 0, UiUtils.rp(20));
        addView(this.loadingView, params);
    }

    void cancelTimeoutTask() {
        if (this.timeoutTask != null) {
            // The posted runnable still runs later; this flag makes that run leave the text alone.
            this.timeoutTask.timedOut = true;
            this.timeoutTask = null;
        }
    }

    public LoadingView getLoadingView() {
        return loadingView;
    }

    @Override
    public void hide(boolean isRemove) {
        // Removes the mask whatever isRemove is, then cancels the pending timeout.
        UiUtils.removeFromSuperView(this);
        cancelTimeoutTask();
    }

    public void setText(String text) {
        this.loadingView.getTextView().setText(text);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            this.loadingView.fixAnimationBug();
        }
        // Every visibility change resets the label to the loading text, undoing a timeout message.
        this.loadingView.getTextView().setText(ResourceIds.stringID("web_loading"));
        if (visibility != View.VISIBLE) cancelTimeoutTask();
        else startTimeoutTask();
    }

    @Override
    public void showInView(ViewGroup superView, boolean isAnimate) {
        if (superView instanceof AbsoluteLayout) {
            // Full-size params matching the parent type; for other parents the current params are
            // kept.
            setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0));
        } else if (superView instanceof RelativeLayout) {
            setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }

        UiUtils.addView(superView, this, true);
        startTimeoutTask();
        this.loadingView.fixAnimationBug();
    }

    void startTimeoutTask() {
        cancelTimeoutTask();
        this.timeoutTask = new TimeoutTask();
        // Runs after 10000 ms and shows the timeout text unless cancelled by then.
        UiUtils.postDelayed(this.timeoutTask, 10000L);
    }

    final class TimeoutTask implements Runnable {
        private MaskLoadingView owner = MaskLoadingView.this;
        boolean timedOut = false;

        @Override
        public final void run() {
            if (!timedOut) {
                this.owner.loadingView.getTextView().setText(ResourceIds.stringID("web_loading_timeout"));
            }
        }
    }

    public static final class Position {
        public static final int BOTTOM = 2;
        public static final int CENTER = 0;
        public static final int TOP = 1;
    }


    public static final class Style {
        public static final int FILL = 0;
        public static final int WRAP = 1;
    }
}
