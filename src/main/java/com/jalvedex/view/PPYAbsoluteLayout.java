/*
 * A ViewGroup that places each child at a fixed x/y offset inside its padding, like
 * AbsoluteLayout, with helpers to read and move a child by its centre point. onMeasure measures
 * every child and sizes itself to the farthest right and bottom edge, and onLayout puts each
 * non-gone child at padding plus its offset at its measured size. Children need this class's
 * LayoutParams; AbsoluteLayout params are converted and others keep width and height at offset
 * 0,0.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.jalvedex.core.Logger;

public class PPYAbsoluteLayout extends ViewGroup {

    /**
     * Adds an x/y offset to width and height; centre helpers use the raw width and height fields,
     * so WRAP_CONTENT or MATCH_PARENT enter the maths as their negative constants.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public int x;
        public int y;

        public LayoutParams(int width, int height, int x, int y) {
            super(width, height);
            this.x = x;
            this.y = y;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * E.g. x 10 and width 30 give a centre of 25.
         */
        public float centerX() {
            return (float) x + (float) width / 2.0f;
        }

        public float centerY() {
            return (float) y + (float) height / 2.0f;
        }

        public PointF getCenter() {
            return new PointF(x + width / 2.0f, y + height / 2.0f);
        }

        /**
         * Rounds so the centre lands on whole pixels, e.g. width 30, height 20 and centre (50, 40)
         * give x = 35 and y = 30.
         */
        public void setCenter(float centerX, float centerY) {
            x = Math.round(centerX - (float) width / 2);
            y = Math.round(centerY - (float) height / 2);
        }

        public void setCenter(PointF center) {
            setCenter(center.x, center.y);
        }
    }

    public PPYAbsoluteLayout(Context context) {
        super(context);
    }

    /**
     * Returns null, after a warning, when the params are not this class's type.
     */
    public static PointF getCenter(ViewGroup.LayoutParams layoutParams) {
        PointF pointf = null;
        if (layoutParams instanceof LayoutParams) {
            pointf = ((LayoutParams) layoutParams).getCenter();
        } else {
            Logger.w("invalid layoutparams type %s", layoutParams);
        }
        return pointf;
    }

    /**
     * Moves a child so its centre is at p; params of any other type are left alone with only a
     * warning.
     */
    public static void setCenter(View v, PointF p) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (layoutParams instanceof LayoutParams) {
            LayoutParams params = (LayoutParams) layoutParams;
            params.setCenter(p);
            // Reassigning the same params triggers a new layout pass so the move takes effect.
            v.setLayoutParams(params);
        } else {
            Logger.w("invalid layoutparams type %s", layoutParams);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(
            ViewGroup.LayoutParams p) {
        // AbsoluteLayout params keep their position; any other params get x and y of 0.
        if (p instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) p;
            return new LayoutParams(params.width, params.height,
                    params.x, params.y);
        } else {
            return new LayoutParams(p);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
                // The bounds passed in are ignored; only padding plus the child's own offset
                // decide its position.
                l = getPaddingLeft() + layoutParams.x;
                t = getPaddingTop() + layoutParams.y;
                child.layout(l, t,
                        l + child.getMeasuredWidth(),
                        t + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int childCount = getChildCount();
        // Measures all children with the parent's specs first so their measured sizes exist for
        // the extent loop.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
                // Each visible child reaches offset plus measured size, e.g. one at x 10 width 50
                // and one at x 40 width 30 give a content width of 70.
                int px = layoutParams.x + child.getMeasuredWidth();
                int py = layoutParams.y + child.getMeasuredHeight();
                width = Math.max(width, px);
                height = Math.max(height, py);
            }
        }

        width = getPaddingLeft() + getPaddingRight() + width;
        width = Math.max(width, getSuggestedMinimumWidth());
        height = getPaddingTop() + getPaddingBottom() + height;
        height = Math.max(height, getSuggestedMinimumHeight());
        // Padding and minimum size are added before resolveSize fits the result to the parent's
        // constraints.
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
