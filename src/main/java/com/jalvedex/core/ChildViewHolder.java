/*
 * Holds the image, title, subtitle, time label and badge views of one card row. A row view that is
 * reused does not need to be searched again for them.
 */
package com.jalvedex.core;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.view.BadgeView;
import com.jalvedex.view.CardImageView;

public final class ChildViewHolder {
    public CardImageView cardImageView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView timeLabelView;
    public BadgeView badgeView;

    /**
     * Looks up the card row's views once, so getChildView can reuse the row.
     */
    public ChildViewHolder(View convertView) {
        // Each cast fails with ClassCastException if the row layout puts a different view type
        // under that name.
        this.cardImageView = ((CardImageView) UiUtils.find(convertView, "image"));
        this.titleView = ((TextView) UiUtils.find(convertView, "title"));
        this.subtitleView = ((TextView) UiUtils.find(convertView, "subtitle"));
        this.timeLabelView = ((TextView) UiUtils.find(convertView, "time_label"));
        this.badgeView = ((BadgeView) UiUtils.find(convertView, "badge"));
    }
}
