/*
 * Bundles an Android Picture with its bounds and an optional limits rectangle that stays null
 * until setLimits is called. createPictureDrawable wraps the same Picture in a new PictureDrawable
 * on each call, so every drawable draws the one recorded picture.
 */
package com.jalvedex.core;

import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;

public final class PictureInfo {
    private Picture picture;
    private RectF bounds;
    private RectF limits;

    public PictureInfo(Picture picture, RectF bounds) {
        this.limits = null;
        this.picture = picture;
        this.bounds = bounds;
    }

    public final PictureDrawable createPictureDrawable() {
        return new PictureDrawable(picture);
    }

    public final RectF getBounds() {
        return this.bounds;
    }

    public final RectF getLimits() {
        return this.limits;
    }

    public final Picture getPicture() {
        return this.picture;
    }

    public final void setLimits(RectF limits) {
        this.limits = limits;
    }
}
