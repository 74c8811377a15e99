/*
 * Shows a button whose tap either fires a single action or lets the user pick one from a list of
 * several. With no actions the button is hidden; with one it shows that action's icon; with more
 * it shows the drawable set through setCombinedDrawable. addAction, clearActions and
 * setCombinedDrawable all end in refreshSelf, so the image and visibility always match the current
 * list. A click with one action goes straight to the delegate. With several, a CustomDialog lists
 * their labels and reports the chosen row back through the DialogInterface callback.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActionsImageButton extends ImageButton implements DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * Order matters: dialog rows and the single-action case both index straight into this list.
     */
    private ArrayList<Action> actions = new ArrayList<Action>(4);
    /**
     * Used only when two or more actions exist; until it is set, such a button shows no image.
     */
    private Drawable combinedDrawable = null;
    /**
     * Held weakly so the button does not keep its delegate alive; once the delegate is collected,
     * fireAction silently drops selections.
     */
    private WeakReference<Delegate> delegateRef;
    public Object tag;

    public ActionsImageButton(Context context) {
        super(context);
        setOnClickListener(this);
        refreshSelf();
    }

    public ActionsImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        refreshSelf();
    }

    public ActionsImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
        refreshSelf();
    }

    private void fireAction(Action action) {
        Delegate delegate = getActionDelegate();
        if (delegate != null) {
            delegate.onActionSelected(this, action);
        }
    }

    private void refreshSelf() {
        if (actions.isEmpty()) {
            // INVISIBLE rather than GONE, so an empty button still keeps its slot in the layout.
            setVisibility(INVISIBLE);
        } else {
            if (actions.size() == 1) {
                setImageDrawable(actions.get(0).icon);
            } else {
                setImageDrawable(combinedDrawable);
            }
            setVisibility(VISIBLE);
        }
    }

    public void addAction(Action action) {
        actions.add(action);
        refreshSelf();
    }

    public void clearActions() {
        actions.clear();
        refreshSelf();
    }

    public Delegate getActionDelegate() {
        return (delegateRef == null) ? null : delegateRef.get();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row of the labels array built from actions in onClick, so it is the
        // same position in this list.
        fireAction(actions.get(which));
    }

    @Override
    public void onClick(View v) {
        if (actions.size() == 1) {
            fireAction(actions.get(0));
        } else if (actions.size() > 1) {
            CharSequence[] labels = new CharSequence[actions.size()];
            for (int i = 0; i < actions.size(); i++) {
                labels[i] = actions.get(i).label;
            }
            CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
            builder.setItems(labels, this);
            builder.create().show();
        }
    }

    public void setActionDelegate(Delegate actionDelegate) {
        this.delegateRef = new WeakReference<Delegate>(actionDelegate);
    }

    public void setCombinedDrawable(Drawable drawable) {
        combinedDrawable = drawable;
        refreshSelf();
    }

    public static interface Delegate {
        public void onActionSelected(ActionsImageButton v, Action action);
    }
}
