/*
 * Caches the icon, label, expand indicator and action bar of a friends group header. Each view is
 * found by name through UiUtils.find once per inflated row.
 */
package com.jalvedex.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class GroupViewHolder {
    public ImageView iconView;
    public TextView labelView;
    public ImageView indicatorView;
    /**
     * Holds the action buttons that the adapter rebuilds each time an expanded header is bound.
     */
    public LinearLayout actionsContainer;

    public GroupViewHolder(View convertView) {
        this.iconView = ((ImageView) UiUtils.find(convertView, "icon"));
        this.labelView = ((TextView) UiUtils.find(convertView, "label"));
        this.indicatorView = ((ImageView) UiUtils.find(convertView, "group_indicator"));
        this.actionsContainer = ((LinearLayout) UiUtils.find(convertView, "actions_content"));
    }
}
