/*
 * Lays out the one-line notice body used by OverlayMessage: a 24×24 icon, bold white text and a
 * small arrow in a horizontal row over a toast-style background. The image view is supplied by the
 * caller and typed by IV, so getImageView returns the concrete type, such as a view with
 * setImageUrl, without a cast.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.UiUtils;

public class OverlayMessageView<IV extends ImageView> extends LinearLayout {

    private TextView textView;
    private ImageView accessoryView;
    private IV imageView;

    public OverlayMessageView(Context context, IV imageView) {
        super(context);
        this.imageView = imageView;
        // The background drawable is looked up by name at run time through ResourceIds.
        setBackgroundResource(ResourceIds.drawableID("toast_bg"));
        setOrientation(HORIZONTAL);
        {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Fixed 24×24 slot with FIT_CENTER, so images of any size are scaled down to fit
            // inside it.
            LayoutParams params = new LayoutParams(
                UiUtils.rp(context, 24), UiUtils.rp(context, 24));
            params.gravity = Gravity.CENTER_VERTICAL;
            params.topMargin = UiUtils.rp(5);
            params.bottomMargin = UiUtils.rp(5);
            params.leftMargin = UiUtils.rp(5);
            params.rightMargin = UiUtils.rp(5);
            addView(this.imageView, params);
        }
        {
            textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            // Text wraps its content and has no left margin because the icon's right margin
            // already spaces it.
            LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.topMargin = UiUtils.rp(5);
            params.bottomMargin = UiUtils.rp(5);
            params.rightMargin = UiUtils.rp(5);
            addView(textView, params);
        }
        {
            // Arrow marking the notice as tappable; OverlayMessage makes it visible or gone
            // depending on whether a link exists.
            accessoryView = new ImageView(context);
            accessoryView.setImageResource(ResourceIds.drawableID("chat_icon_fild"));
            LayoutParams params = new LayoutParams(
                    UiUtils.rp(context, 11), UiUtils.rp(context, 20));
            params.gravity = Gravity.CENTER_VERTICAL;
            params.topMargin = UiUtils.rp(5);
            params.bottomMargin = UiUtils.rp(5);
            params.leftMargin = UiUtils.rp(5);
            params.rightMargin = UiUtils.rp(5);
            addView(accessoryView, params);
        }
    }

    /**
     * Returned as a plain ImageView so callers can toggle its visibility.
     */
    public ImageView getAccessoryView() {
        return accessoryView;
    }

    public IV getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }
}
