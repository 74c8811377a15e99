/*
 * A single tab cell: a centred column of a 40×40 icon over one line of small grey bold text, plus
 * a badge pinned just up and right of the tab's centre. The badge is positioned relative to an
 * invisible 1×1 view centred in the tab. Selecting the tab also selects its icon so
 * state-dependent icon drawables switch.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.UiUtils;

public class TabItem extends RelativeLayout {

    private LinearLayout container;
    private ImageView imageView;
    private TextView textView;
    private ImageView indicatorView;
    private BadgeView badgeView;

    public TabItem(Context context) {
        super(context);
        // The background drawable is looked up by name at run time through ResourceIds.
        setBackgroundResource(ResourceIds.drawableID("tab_indicator"));
        setPadding(0, 0, 0, 0);
        {
            container = new LinearLayout(context);
            container.setPadding(0, 0, 0, 0);
            container.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Centres the icon and label block within the tab, lifted by a one-unit bottom margin.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.bottomMargin = UiUtils.rp(1);
            addView(container, params);
        }
        {
            imageView = new ImageView(context);
            imageView.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                UiUtils.rp(40), UiUtils.rp(40));
            params.gravity = Gravity.CENTER;
            container.addView(imageView, params);
        }
        {
            textView = new TextView(context);
            textView.setPadding(0, 0, 0, 0);
            // Drops the font's extra top and bottom padding so the label sits tight under the
            // icon.
            textView.setIncludeFontPadding(false);
            textView.setTextSize(12);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setTextColor(Color.rgb(185, 185, 185));
            // Long labels stay on one line and are cut with an ellipsis at the end.
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            container.addView(textView, params);
        }
        {
            // invisible 1x1 anchor in the center, used to position the badge
            indicatorView = new ImageView(context);
            indicatorView.setBackgroundColor(Color.TRANSPARENT);
            // The badge's RelativeLayout rules refer to this id, so it must differ from the ids of
            // the other children here.
            indicatorView.setId(10086);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    1, 1);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(indicatorView, params);
        }
        {
            badgeView = new BadgeView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    UiUtils.rp(20), UiUtils.rp(20));
            // Left edge at the anchor's right and bottom edge on the anchor's bottom, so the badge
            // sits above and right of the tab's centre.
            params.addRule(RelativeLayout.RIGHT_OF, indicatorView.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, indicatorView.getId());
            addView(badgeView, params);
        }
    }

    public BadgeView getBadgeView() {
        return badgeView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    @Override
    public void setSelected(boolean flag) {
        super.setSelected(flag);
        imageView.setSelected(flag);
    }
}
