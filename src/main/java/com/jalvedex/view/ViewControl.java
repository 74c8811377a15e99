package com.jalvedex.view;

import android.view.ViewGroup;

/**
 * A view that shows itself over a parent and hides again.
 */
public interface ViewControl {
    void hide(boolean isRemove);

    void showInView(ViewGroup superView, boolean isAnimate);
}
