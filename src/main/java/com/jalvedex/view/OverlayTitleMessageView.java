/*
 * Lays out the titled notice used by OverlayMessage.showTitleMessage: a centred title strip
 * stacked above a body row holding a caller-supplied icon, black bold text and an arrow. The outer
 * layout is transparent, so only the title and body backgrounds are drawn. Callers reach each part
 * through the getters, with the icon keeping its concrete IV type.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.UiUtils;

public class OverlayTitleMessageView<IV extends ImageView> extends LinearLayout {

    private TextView titleView;
    private TextView textView;
    private ImageView accessoryView;
    private IV imageView;

    public OverlayTitleMessageView(Context context, IV imageView) {
        super(context);
        this.imageView = imageView;
        // Only the title and body drawables are visible; the gap around them stays see-through.
        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(VERTICAL);
        {
            titleView = new TextView(context);
            titleView.setBackgroundResource(ResourceIds.drawableID("message_title_bg"));
            titleView.setTextColor(Color.BLACK);
            // Text size in scaled pixels, the TextView default unit.
            titleView.setTextSize(12);
            titleView.setGravity(Gravity.CENTER);
            // A long title keeps its start and end and loses the middle.
            titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            // 20 units of top padding above the title text and 3 below, inside the title
            // background.
            titleView.setPadding(0, UiUtils.rp(20), 0, UiUtils.rp(3));
            // Title and body share a minimum width of 200 units so the two backgrounds line up
            // when the text is short.
            titleView.setMinimumWidth(UiUtils.rp(200));
            addView(titleView, new LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Horizontal row holding icon, text and arrow; it keeps its own left and right padding and
        // gets 18 units at the bottom.
        LinearLayout bodyContainer = new LinearLayout(context);
        {
            bodyContainer.setBackgroundResource(ResourceIds.drawableID("message_body_bg"));
            bodyContainer.setPadding(bodyContainer.getPaddingLeft(), UiUtils.rp(0),
                    bodyContainer.getPaddingRight(), UiUtils.rp(18));
            bodyContainer.setMinimumWidth(UiUtils.rp(200));
            // Centred horizontally within the vertical outer layout.
            LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            addView(bodyContainer, params);
        }
        {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LayoutParams params = new LayoutParams(
                UiUtils.rp(context, 24), UiUtils.rp(context, 24));
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = UiUtils.rp(5);
            params.rightMargin = UiUtils.rp(5);
            // Icon, text and arrow are added to the body row, not to the outer layout, so they sit
            // side by side under the title.
            bodyContainer.addView(this.imageView, params);
        }
        {
            textView = new TextView(context);
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.rightMargin = UiUtils.rp(5);
            bodyContainer.addView(textView, params);
        }
        {
            accessoryView = new ImageView(context);
            // Same 11×20 arrow slot as the one-line notice; its visibility is set by
            // OverlayMessage from whether a link is given.
            accessoryView.setImageResource(ResourceIds.drawableID("chat_icon_fold"));
            LayoutParams params = new LayoutParams(
                    UiUtils.rp(context, 11), UiUtils.rp(context, 20));
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = UiUtils.rp(5);
            params.rightMargin = UiUtils.rp(5);
            bodyContainer.addView(accessoryView, params);
        }
    }

    public ImageView getAccessoryView() {
        return accessoryView;
    }

    public IV getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getTitleView() {
        return titleView;
    }
}
