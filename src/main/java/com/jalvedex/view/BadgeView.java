/*
 * Shows a short value, such as a count, as bold white 11 sp text on the badge_number background.
 * The badge stays invisible until setBadgeValue receives a non-empty string, and hides again when
 * given null or empty.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;

public class BadgeView extends TextView {
    public BadgeView(Context context) {
        super(context);
        init();
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setPadding(UiUtils.rp(4), UiUtils.rp(2), UiUtils.rp(4), UiUtils.rp(4));
        setBackgroundResource(ResourceIds.drawableID("badge_number"));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // Long values are shortened in the middle, keeping both ends visible.
        setEllipsize(TextUtils.TruncateAt.MIDDLE);
        setTextSize(11.0f);
        setTypeface(Typeface.DEFAULT_BOLD);
        // INVISIBLE keeps the badge's layout space, so surrounding views do not shift when it
        // appears.
        setVisibility(INVISIBLE);
    }

    public void setBadgeValue(String value) {
        setText(value);
        setVisibility(StringUtils.isEmpty(value) ? INVISIBLE : VISIBLE);
    }
}
