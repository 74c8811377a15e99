/*
 * A text button whose background swaps to a pressed image while pressed or while marked selected.
 * Selection is kept in its own flag and shown to the state list as state_checked, which
 * onCreateDrawableState adds to the drawable state.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

public class PushButton extends TextView {

    /**
     * State merged into the drawable state while selected, matching the second entry of the state
     * list.
     */
    private static final int[] checkedStateSet = { android.R.attr.state_checked };
    private boolean selected;

    public PushButton(Context context, int bgResId, int pressedBgResId) {
        super(context);
        selected = false;
        StateListDrawable drawable = new StateListDrawable();
        Resources resources = getContext().getResources();
        // A state list uses the first entry that matches, so the pressed and checked entries must
        // come before the empty catch-all.
        drawable.addState(new int[] { android.R.attr.state_pressed },
                resources.getDrawable(pressedBgResId));
        drawable.addState(new int[] { android.R.attr.state_checked },
                resources.getDrawable(pressedBgResId));
        drawable.addState(new int[] { }, resources.getDrawable(bgResId));
        setBackgroundDrawable(drawable);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so state_checked can be merged without growing the array.
        int res[] = super.onCreateDrawableState(extraSpace + 1);
        if (selected) {
            mergeDrawableStates(res, checkedStateSet);
        }
        return res;
    }

    @Override
    public void setSelected(boolean flag) {
        // Refreshes only on a real change; View's own selected state is never set, so only
        // isSelected and the checked drawable state reflect it.
        if (selected != flag) {
            selected = flag;
            refreshDrawableState();
        }
    }

}
