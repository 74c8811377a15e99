/*
 * Caches the icon, image and message views of one card row so they are looked up once per inflated
 * view rather than on every bind.
 */
package com.jalvedex.core;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.view.AppIconView;
import com.jalvedex.view.CardImageView;

public final class CardViewHolder {
    public CardImageView cardImageView;
    public AppIconView appIconView;
    public TextView messageView;

    public CardViewHolder(View convertView) {
        this.appIconView = ((AppIconView) UiUtils.find(convertView, "app_icon"));
        // Makes the app icon non-focusable so it does not take focus from its list row.
        this.appIconView.setFocusable(false);
        this.cardImageView = ((CardImageView) UiUtils.find(convertView, "image"));
        this.messageView = ((TextView) UiUtils.find(convertView, "message"));
    }
}
