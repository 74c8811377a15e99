/*
 * Passes every scroll offset change to an optional delegate, after the platform scroll view has
 * handled it.
 */
package com.jalvedex.view;

import android.content.Context;

/**
 * A horizontal scroll view that reports scrolling to its delegate.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {
    private Delegate delegate;

    public HorizontalScrollView(Context context) {
        super(context);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no delegate set, scrolling is simply not reported.
        if (delegate != null) {
            delegate.scrollChanged(l, t, oldl, oldt);
        }
    }

    public interface Delegate {
        void scrollChanged(int l, int t, int oldL, int oldT);
    }
}
