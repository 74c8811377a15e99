/*
 * Presents a dialog-style panel, inflated from the "custom_dialog" layout, by adding it straight
 * to the window manager as a system alert window. Builder collects title, icon, message, items or
 * adapter, a custom view, up to three buttons and a key listener, and create() copies them onto a
 * new instance. show() runs updateVisibility to hide empty sections, then adds the panel hidden;
 * onAttachedToWindow later makes it visible only while an activity is active. Button and item
 * clicks and a cancelling back press remove the panel and notify the matching listener;
 * showLoading disables the buttons and blocks back.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvedex.core.ActivityLauncher;
import com.jalvedex.core.Logger;
import com.jalvedex.core.PapayaConfig;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;

public class OverlayCustomDialog extends FrameLayout implements View.OnClickListener {
    public interface OnClickListener {
        /**
         * which is a DialogInterface button constant for buttons, or the clicked position for list
         * items.
         */
        public void onClick(OverlayCustomDialog dialog, int which);
    }

    public static class Builder {
        private Context ctx;
        private CharSequence title;
        private CharSequence message;
        private CharSequence[] items;
        private ListAdapter adapter;
        private OnClickListener itemListener;
        private OnKeyListener keyListener;
        private OnItemSelectedListener itemSelectedListener;

        private int iconResId;
        private Drawable icon;

        private CharSequence positiveText;
        private OnClickListener positiveListener;
        private CharSequence negativeText;
        private OnClickListener negativeListener;
        private CharSequence neutralText;
        private OnClickListener neutralListener;
        private boolean cancelable = true;
        private View customView;

        public Builder(Context context) {
            this.ctx = context;
            // Title defaults to PapayaConfig.appLabel until setTitle replaces it.
            this.title = PapayaConfig.appLabel;
        }

        public OverlayCustomDialog create() {
            OverlayCustomDialog overlayDialog = new OverlayCustomDialog(this.ctx);
            overlayDialog.getTitleView().setText(this.title);
            if (iconResId != 0) overlayDialog.setIcon(iconResId);
            // When both an icon resource and a drawable are set, the drawable wins because it is
            // applied second.
            if (icon != null) overlayDialog.setIcon(icon);
            // A null custom view only clears the custom container.
            overlayDialog.setView(customView);
            overlayDialog.setMessage(message);
            // A button whose text was never set passes null to setButton, leaving empty text that
            // updateVisibility in show() hides.
            if (positiveText != "")
                overlayDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            else
                overlayDialog.positiveButton.setVisibility(View.GONE);
            if (negativeText != "")
                overlayDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            else
                overlayDialog.negativeButton.setVisibility(View.GONE);
            if (neutralText != "")
                overlayDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, neutralListener);
            else
                overlayDialog.neutralButton.setVisibility(View.GONE);
            overlayDialog.setCancelable(cancelable);
            if (this.keyListener != null) {
                overlayDialog.setOnKeyListener(keyListener);
            }
            // An adapter from setAdapter takes precedence over items; items get an ArrayAdapter
            // using the platform select_dialog_item row.
            if (adapter == null && items != null) {
                adapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.select_dialog_item, android.R.id.text1, items);
            }
            if (adapter != null) {
                overlayDialog.initListView(adapter, itemListener, itemSelectedListener);
            }
            return overlayDialog;
        }

        public Builder setAdapter(ListAdapter adapter, OnClickListener itemListener) {
            this.adapter = adapter;
            // setItems and setAdapter both write itemListener, so whichever is called last
            // supplies the listener create() uses.
            this.itemListener = itemListener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setIcon(int resId) {
            iconResId = resId;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setItems(int itemsId, OnClickListener listener) {
            this.items = this.ctx.getResources().getTextArray(itemsId);
            this.itemListener = listener;
            return this;
        }

        public Builder setItems(CharSequence[] items, OnClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        public Builder setMessage(int resId) {
            this.message = this.ctx.getText(resId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(int resId, OnClickListener listener) {
            this.negativeText = this.ctx.getText(resId);
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, OnClickListener listener) {
            this.neutralText = this.ctx.getText(textId);
            this.neutralListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        public Builder setOnItemSelectedListener(OnItemSelectedListener listener) {
            this.itemSelectedListener = listener;
            return this;
        }

        public Builder setOnKeyListener(OnKeyListener listener) {
            this.keyListener = listener;
            return this;
        }

        public Builder setPositiveButton(int resId, OnClickListener listener) {
            this.positiveText = this.ctx.getText(resId);
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setTitle(int resId) {
            this.title = this.ctx.getText(resId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setView(View view) {
            this.customView = view;
            return this;
        }

        public OverlayCustomDialog show() {
            OverlayCustomDialog dialog = create();
            // Shows through the window manager obtained from the builder's context in the
            // constructor.
            dialog.show();
            return dialog;
        }
    }

    private FrameLayout customContainer;
    private View contentView;
    private LinearLayout titleContainer;
    private LinearLayout contentContainer;
    private LinearLayout buttonContainer;
    /**
     * Package-private so the Builder can set the title text directly.
     */
    DynamicTextView titleView;
    private DynamicTextView messageView;
    private ImageView iconView;

    /**
     * Package-private so the Builder can hide buttons directly.
     */
    Button positiveButton;
    Button negativeButton;
    Button neutralButton;

    private OnClickListener positiveListener;
    private OnClickListener negativeListener;
    private OnClickListener neutralListener;

    /**
     * Window alpha and gravity applied by getWindowManagerLayoutParams on every show.
     */
    private float alpha = 0.95f;
    private int gravity = Gravity.CENTER;
    /**
     * Manager the panel is added to; show(Context) replaces it when given a context, and when null
     * show only logs.
     */
    protected WindowManager windowManager;
    /**
     * Null until initListView runs; updateVisibility counts a non-null list as content.
     */
    private ListView listView;
    private boolean cancelable = true;
    private View customView;

    @SuppressWarnings({"WeakerAccess", "CanBeFinal"})
    public OverlayCustomDialog(Context context) {
        super(context);
        this.windowManager = UiUtils.getWindowManager(context);
        // Inflated with attachToRoot true, so the layout becomes this FrameLayout's child and the
        // lookups below search it.
        contentView = getLayoutInflater().inflate(ResourceIds.layoutID("custom_dialog"), this, true);
        titleContainer = this.findDialogView("dialog_title_content");
        iconView = this.findDialogView("dialog_icon");
        titleView = this.findDialogView("dialog_title");
        contentContainer = this.findDialogView("dialog_content");
        messageView = this.findDialogView("dialog_message");
        // Lets a long message scroll inside its text view.
        messageView.setMovementMethod(new ScrollingMovementMethod());
        customContainer = this.findDialogView("dialog_custom_content");
        buttonContainer = this.findDialogView("dialog_button_content");
        positiveButton = this.findDialogView("dialog_button_positive");
        neutralButton = this.findDialogView("dialog_button_neutral");
        negativeButton = this.findDialogView("dialog_button_negative");
        // All three buttons share this listener; onClick tells them apart by identity.
        positiveButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    private void dismiss() {
        this.hide();
    }

    /**
     * Unchecked cast to the type the assignment expects; a missing id is logged and null returned,
     * and a wrong type throws ClassCastException in the caller.
     */
    private <T> T findDialogView(String id) {
        View view = this.findViewById(ResourceIds.id(id));
        if (view == null) {
            Logger.w("can't find view with id %s", id);
        }
        return (T)view;
    }

    private WindowManager.LayoutParams getWindowManagerLayoutParams() {
        // Wraps its content, dims what is behind to 40%, uses the platform dialog animation and a
        // translucent format, and takes alpha and gravity from the fields.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = gravity;
        params.windowAnimations = android.R.style.Animation_Dialog;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.4f;
        params.alpha = alpha;
        return params;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When no child consumes the key, KeyEvent.dispatch hands it to this view's own onKeyDown
        // and onKeyUp, which is how back reaches onKeyDown.
        return super.dispatchKeyEvent(event) || event.dispatch(this);
    }

    public Button getButton(int whichButton) {
        Button button = null;
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                button = positiveButton;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                button = neutralButton;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                button = negativeButton;
                break;
        }
        // Null for any value other than the three button constants.
        return button;
    }

    protected LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getContext());
    }

    public ListView getListView() {
        return listView;
    }

    public DynamicTextView getMessageView() {
        return messageView;
    }

    protected int getPreferredVisibility() {
        // GONE when no activity is active, so the panel stays added but unseen.
        return ActivityLauncher.getActiveActivity() != null ? View.VISIBLE : View.GONE;
    }

    public DynamicTextView getTitleView() {
        return titleView;
    }

    public void hide() {
        try {
            // Made GONE first, so the panel disappears even if removeView throws; any exception is
            // swallowed.
            this.setVisibility(View.GONE);
            // Removed only while attached, when getParent is non-null.
            if (windowManager != null && getParent() != null) {
                windowManager.removeView(this);
            }
        } catch (Exception ignored) {

        }
    }

    public void hideLoading() {
        // Ends the loading state; isLoading reads only the positive button, so all three are
        // toggled together.
        positiveButton.setEnabled(true);
        neutralButton.setEnabled(true);
        negativeButton.setEnabled(true);
    }

    void initListView(final ListAdapter adapter, final OnClickListener itemListener, OnItemSelectedListener itemSelectedListener) {
        // Inflated without a parent, then put into contentContainer in place of whatever it held.
        listView = (ListView) getLayoutInflater().inflate(ResourceIds.layoutID("list_dialog"), null);
        listView.setAdapter(adapter);
        // A selection listener takes precedence, and the item click listener is then never
        // attached.
        if (itemSelectedListener != null) {
            listView.setOnItemSelectedListener(itemSelectedListener);
        } else if (itemListener != null) {
            final OverlayCustomDialog outer = this;
            listView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Hidden before the listener runs, so the callback gets the clicked position
                    // with the panel already removed.
                    outer.hide();
                    itemListener.onClick(outer, position);
                }
            });
        }
        contentContainer.removeAllViews();
        contentContainer.addView(listView);
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isLoading() {
        return !this.positiveButton.isEnabled();
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            // Posting defers the visibility choice until attach completes; the parent is checked
            // again when the runnable runs because hide may remove the panel in between.
            if (contentView != null && windowManager != null && getParent() != null) {
                final OverlayCustomDialog outer = this;
                UiUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        if (outer.getParent() != null) {
                            outer.setVisibility(outer.getPreferredVisibility());
                            // Build.VERSION.SDK is a string parsed here; below API 14 the window
                            // params are applied again through updateViewLayout.
                            if (Integer.valueOf(Build.VERSION.SDK).intValue() < 14) {
                                outer.windowManager.updateViewLayout(outer, outer.getWindowManagerLayoutParams());
                            }
                        }
                    }
                });
            }
            super.onAttachedToWindow();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onClick(View v) {
        // Hidden before any listener runs, so a listener may call show() to add the panel back.
        this.hide();
        if (v == positiveButton) {
            if (positiveListener != null) positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        } else if (v == negativeButton) {
            if (negativeListener != null) negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        } else if (v == neutralButton) {
            if (neutralListener != null) neutralListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels only when not loading and cancelable, notifying the negative listener
        // before hiding, the reverse of onClick's order; otherwise the key gets default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !this.isLoading() && cancelable) {
            if (negativeListener != null) negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            this.hide();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("SameParameterValue")
    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
        Button button = this.getButton(whichButton);
        // Unknown button constants are ignored; nothing is set.
        if (button != null) {
            button.setText(text);
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    positiveListener = listener;
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    neutralListener = listener;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    negativeListener = listener;
                    break;
            }
        }
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setMessage(int resId) {
        getMessageView().setText(resId);
    }

    public void setMessage(CharSequence message) {
        getMessageView().setText(message);
    }

    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
    }

    public void setNeutralButton(CharSequence text, OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
    }

    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitleBgRes(int resId) {
        titleContainer.setBackgroundResource(resId);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setView(View v) {
        // Null clears the custom area; a non-null view makes updateVisibility show the custom
        // container and hide the message and list area.
        customView = v;
        customContainer.removeAllViews();
        if (customView != null) {
            customContainer.addView(customView);
        }
    }

    public void show() {
        // Keeps the window manager from the constructor or the last show(Context).
        this.show(null);
    }

    public void show(Context context) {
        // Sections are fitted to their content before adding, and the panel starts GONE so it
        // appears only when onAttachedToWindow applies getPreferredVisibility.
        updateVisibility();
        this.setVisibility(View.GONE);
        try {
            // Removing first lets show run again on a panel already on screen without adding it
            // twice.
            if (getParent() != null) windowManager.removeView(this);
        } catch (Exception e) {
            Logger.e(e, "Failed to removeView in show");
        }
        if (context != null) {
            windowManager = UiUtils.getWindowManager(context);
        }
        try {
            if (windowManager != null) {
                WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
                wmParams = getWindowManagerLayoutParams();
                // TYPE_SYSTEM_ALERT puts the panel in a system overlay window rather than an
                // activity window.
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                windowManager.addView(this, wmParams);
            } else {
                Logger.w("wm is null");
            }
        } catch (Exception e) {
            Logger.w(e, "Failed to showInContext");
        }
    }

    public void showLoading() {
        // While disabled, neither the buttons nor back can close the panel; onKeyDown checks
        // isLoading.
        positiveButton.setEnabled(false);
        neutralButton.setEnabled(false);
        negativeButton.setEnabled(false);
    }

    /**
     * update DialogView visibility by the status of each component
     */
    void updateVisibility() {
        // Hide the content area when there is neither a message nor a list
        if (customView != null) {
            customContainer.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            customContainer.setVisibility(View.GONE);
            if (StringUtils.isEmpty(messageView.getText()) && listView == null) {
                contentContainer.setVisibility(View.GONE);
            } else {
                contentContainer.setVisibility(View.VISIBLE);
            }
        }
        // Example: message "Hi", no list or custom view, only positive text "OK": content shown,
        // button row shown with negative and neutral gone; with no button text at all the whole
        // row is hidden.
        if (StringUtils.isEmpty(positiveButton.getText()) && StringUtils.isEmpty(neutralButton.getText()) && StringUtils.isEmpty(negativeButton.getText())) {
            buttonContainer.setVisibility(View.GONE);
        } else {
            buttonContainer.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(StringUtils.isEmpty(positiveButton.getText()) ? View.GONE : View.VISIBLE);
            negativeButton.setVisibility(StringUtils.isEmpty(negativeButton.getText()) ? View.GONE : View.VISIBLE);
            neutralButton.setVisibility(StringUtils.isEmpty(neutralButton.getText()) ? View.GONE : View.VISIBLE);
        }
    }
}
