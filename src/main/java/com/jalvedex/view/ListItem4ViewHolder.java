/*
 * Holds the image, title, subtitle and accessory views of one list row, each found once by
 * resource name in the constructor and then read through public fields.
 */
package com.jalvedex.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvedex.core.UiUtils;

public class ListItem4ViewHolder {
    public CardImageView imageView;
    public TextView titleView;
    public TextView subtitleView;
    public ImageButton accessoryButton;

    public ListItem4ViewHolder(View view) {
        imageView = (CardImageView)UiUtils.find(view, "image");
        titleView = (TextView)UiUtils.find(view, "title");
        subtitleView = (TextView)UiUtils.find(view, "subtitle");
        accessoryButton = (ImageButton)UiUtils.find(view, "accessory");
    }
}
