/*
 * Carries inherited SVG drawing state: font, visibility, opacities, stroke settings, position,
 * dash pattern, colors and transform. combineWith builds a child state whose scalar fields come
 * from the argument. The dash array and colors lists are shared with this state rather than
 * copied, and the two transforms are concatenated.
 */
package com.jalvedex.core;

import android.graphics.Matrix;

import java.util.ArrayList;

final class SvgState {
    String fontFamily;
    String fontName;
    boolean visible;
    float fillOpacity;
    float fontSize;
    float opacity;
    float strokeOpacity;
    float strokeWidth;
    float x;
    float y;
    ArrayList<Float> dashArray;
    ArrayList<Integer> colors;
    Matrix transform;

    SvgState() {
        dashArray = new ArrayList<Float>();
        colors = new ArrayList<Integer>();
        transform = null;
    }

    public final SvgState combineWith(SvgState that) {
        SvgState result = new SvgState();
        result.fontFamily = that.fontFamily;
        result.fontName = that.fontName;
        result.visible = that.visible;
        result.fontSize = that.fontSize;
        result.strokeWidth = that.strokeWidth;
        result.opacity = that.opacity;
        result.fillOpacity = that.fillOpacity;
        result.x = that.x;
        result.y = that.y;
        result.strokeOpacity = that.strokeOpacity;
        result.dashArray = dashArray;
        result.colors = colors;
        result.transform = transform;

        if (that.transform != null) {
            if (transform == null)
                result.transform = that.transform;
            else {
                // Copies this transform, then pre-concatenates the child's, so the child's matrix
                // is applied to points first and the parent's after; neither input matrix is
                // changed.
                Matrix trans = new Matrix(transform);
                trans.preConcat(that.transform);
                result.transform = trans;
            }
        }

        return result;
    }
}
