/*
 * Builds a dialog from its own layout: a title bar with an icon, a message or list area, an area
 * for a custom view, and up to three buttons. The constructor finds each part by resource name.
 * Setters and the nested Builder fill the parts, and Builder.create applies the collected settings
 * to a new dialog in a fixed order. show first runs updateVisibility, which hides each area and
 * button that has nothing to show. Every button or list-item click dismisses the dialog before
 * calling the matching listener.
 */
package com.jalvedex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.core.Logger;
import com.jalvedex.core.PapayaConfig;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.StringUtils;

public class CustomDialog extends Dialog implements DialogInterface, View.OnClickListener {

    private LinearLayout titleContent;

    private ImageView iconView;

    /**
     * Builder.create writes the title straight into this view, so the window title set by setTitle
     * is not touched there.
     */
    TextView titleView;

    private LinearLayout contentView;
    private TextView messageView;
    FrameLayout customContent;
    private LinearLayout buttonContent;
    Button positiveButton;
    Button neutralButton;
    Button negativeButton;
    private View customView;
    private ListView listView;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener neutralListener;
    private DialogInterface.OnClickListener negativeListener;

    public CustomDialog(Context context) {
        // The theme and layout are resolved by name through ResourceIds.
        super(context, ResourceIds.styleID("DialogTheme"));
        // It has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.layoutID("custom_dialog"));
        this.titleContent = findView("dialog_title_content");
        this.iconView = findView("dialog_icon");
        this.titleView = findView("dialog_title");
        this.contentView = findView("dialog_content");
        this.messageView = findView("dialog_message");
        // Lets a long message scroll inside its own TextView.
        this.messageView.setMovementMethod(new ScrollingMovementMethod());
        this.customContent = findView("dialog_custom_content");
        this.buttonContent = findView("dialog_button_content");
        this.positiveButton = findView("dialog_button_positive");
        this.neutralButton = findView("dialog_button_neutral");
        this.negativeButton = findView("dialog_button_negative");
        // All three buttons share onClick, which tells them apart by identity.
        this.positiveButton.setOnClickListener(this);
        this.neutralButton.setOnClickListener(this);
        this.negativeButton.setOnClickListener(this);
    }

    /**
     * Resolves the id by name. A missing view is logged as a warning and returned as null. The
     * cast is unchecked, so a view of the wrong type fails only where the result is assigned.
     */
    protected <T> T findView(String idName) {
        View view = findViewById(ResourceIds.id(idName));
        if (view == null)
            Logger.w("can't find view with id %s", idName);
        return (T) view;
    }


    /**
     * Takes the DialogInterface BUTTON_* constants; any other value returns null, which setButton
     * then ignores.
     */
    public Button getButton(int whichButton) {
        switch (whichButton) {
            default:
                return null;

            case DialogInterface.BUTTON_POSITIVE:
                return this.positiveButton;
            case DialogInterface.BUTTON_NEUTRAL:
                return this.neutralButton;
            case DialogInterface.BUTTON_NEGATIVE:
                return this.negativeButton;
        }
    }

    public View getCustomView() {
        return this.customView;
    }

    public ListView getListView() {
        return this.listView;
    }

    /**
     * Puts the list in place of the message area's contents, so a message is not shown alongside a
     * list. When a selection listener is given, item clicks are not wired and the click listener
     * goes unused. Otherwise a click dismisses and reports the item position as the "which"
     * argument.
     */
    void initListView(ListAdapter adapter, final DialogInterface.OnClickListener listener, AdapterView.OnItemSelectedListener selectedListener) {
        this.listView = ((ListView) getLayoutInflater().inflate(ResourceIds.layoutID("list_dialog"), null));
        this.listView.setAdapter(adapter);
        if (selectedListener != null)
            this.listView.setOnItemSelectedListener(selectedListener);
        else if (listener != null)
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismiss();
                    listener.onClick(CustomDialog.this, position);
                }
            });
        this.contentView.removeAllViews();
        this.contentView.addView(this.listView);
    }

    public void onClick(View view) {
        // Dismisses before the callback; a button without a listener just closes the dialog.
        dismiss();
        if (view == this.positiveButton) {
            if (this.positiveListener != null)
                this.positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        } else if (view == this.negativeButton) {
            if (this.negativeListener != null)
                this.negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        } else if ((view == this.neutralButton) && (this.neutralListener != null))
            this.neutralListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
    }

    /**
     * Text is set even when the listener is null, and an unknown button constant changes nothing.
     */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        Button button = getButton(whichButton);
        if (button != null) {
            button.setText(text);
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    this.positiveListener = listener;
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    this.neutralListener = listener;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    this.negativeListener = listener;
                    break;
            }
        }
    }

    public void setIcon(int resId) {
        this.iconView.setImageResource(resId);
    }

    public void setIcon(Drawable icon) {
        this.iconView.setImageDrawable(icon);
    }

    public void setMessage(CharSequence message) {
        this.messageView.setText(message);
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
    }

    public void setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The platform title bar is removed by FEATURE_NO_TITLE, so the custom title view is what
        // shows the text.
        this.titleView.setText(title);
    }

    public void setTitleBgRes(int resId) {
        this.titleContent.setBackgroundResource(resId);
    }

    public void setTitleColor(int color) {
        this.titleView.setTextColor(color);
    }

    /**
     * Null clears the custom area, so show falls back to the message or list area.
     */
    public void setView(View view) {
        this.customView = view;
        this.customContent.removeAllViews();
        if (this.customView != null)
            this.customContent.addView(this.customView);
    }

    public void show() {
        // Visibility is worked out only here, so changes made after show take effect at the next
        // show.
        updateVisibility();
        super.show();
    }

    void updateVisibility() {
        // A custom view takes priority: the message and list area is hidden whenever one is set.
        if (this.customView != null) {
            this.customContent.setVisibility(View.VISIBLE);
            this.contentView.setVisibility(View.GONE);
        } else {
            this.customContent.setVisibility(View.GONE);
            // The message area is hidden only when the message is empty and no list was added.
            if ((StringUtils.isEmpty(this.messageView.getText())) && (this.listView == null))
                this.contentView.setVisibility(View.GONE);
            else
                this.contentView.setVisibility(View.VISIBLE);
        }
        // The whole button bar is hidden when all three texts are empty. Otherwise each button is
        // shown only if it has text, so a button hidden earlier by Builder.create is re-shown here
        // if it now has text.
        if ((StringUtils.isEmpty(this.positiveButton.getText())) && (StringUtils.isEmpty(this.neutralButton.getText())) && (StringUtils.isEmpty(this.negativeButton.getText()))) {
            this.buttonContent.setVisibility(View.GONE);
        } else {
            this.buttonContent.setVisibility(View.VISIBLE);
            this.positiveButton.setVisibility(StringUtils.isEmpty(this.positiveButton.getText()) ? View.GONE : View.VISIBLE);
            this.negativeButton.setVisibility(StringUtils.isEmpty(this.negativeButton.getText()) ? View.GONE : View.VISIBLE);
            this.neutralButton.setVisibility(StringUtils.isEmpty(this.neutralButton.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Collects settings without touching any dialog; create builds a new CustomDialog from them
     * each time it is called.
     */
    public static class Builder {
        private Context ctx;
        /**
         * Defaults to the app label when no title is set.
         */
        private CharSequence title = PapayaConfig.appLabel;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        /**
         * Cancelable unless setCancelable(false) is called.
         */
        private boolean cancelable = true;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private Drawable icon;
        private int iconId;
        private View customView;
        private CharSequence[] items;
        private ListAdapter adapter;
        private DialogInterface.OnClickListener itemClickListener;
        private AdapterView.OnItemSelectedListener itemSelectedListener;
        private DialogInterface.OnKeyListener keyListener;

        public Builder(Context context) {
            this.ctx = context;

        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(this.ctx);
            dialog.titleView.setText(this.title);
            // Both icons may be set; the resource id is applied first, so a drawable icon wins.
            if (this.iconId != 0)
                dialog.setIcon(this.iconId);
            if (this.icon != null)
                dialog.setIcon(this.icon);
            dialog.setView(this.customView);
            dialog.setMessage(this.message);
            // A button whose text was never set still goes through setButton with null text;
            // updateVisibility then hides it at show time because its text is empty.
            if (this.positiveText != "")
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.positiveText, this.positiveListener);
            else
                dialog.positiveButton.setVisibility(View.GONE);
            if (this.negativeText != "")
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.negativeText, this.negativeListener);
            else
                dialog.negativeButton.setVisibility(View.GONE);
            if (this.neutralText != "")
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.neutralText, this.neutralListener);
            else
                dialog.neutralButton.setVisibility(View.GONE);
            dialog.setCancelable(this.cancelable);
            // Set every time, so a null listener here clears any cancel listener.
            dialog.setOnCancelListener(this.cancelListener);
            if (this.keyListener != null)
                dialog.setOnKeyListener(this.keyListener);
            // An explicit adapter wins over items; plain items become an ArrayAdapter on the
            // platform select_dialog_item layout. The adapter is stored back in the builder, so a
            // later create reuses it.
            if ((this.adapter == null) && (this.items != null))
                this.adapter = new ArrayAdapter<CharSequence>(this.ctx, android.R.layout.select_dialog_item, android.R.id.text1, this.items);
            if (this.adapter != null)
                dialog.initListView(this.adapter, this.itemClickListener, this.itemSelectedListener);
            return dialog;
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            this.adapter = adapter;
            // setAdapter and both setItems overloads share itemClickListener, so whichever is
            // called last supplies the listener.
            this.itemClickListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            // Resource text is read when the setter is called, using the builder's context.
            this.items = this.ctx.getResources().getTextArray(itemsId);
            this.itemClickListener = listener;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemClickListener = listener;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.message = this.ctx.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeText = this.ctx.getText(textId);
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            this.neutralText = this.ctx.getText(textId);
            this.neutralListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
            this.itemSelectedListener = listener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.keyListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveText = this.ctx.getText(textId);
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setTitle(int titleId) {
            this.title = this.ctx.getText(titleId);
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

        public CustomDialog show() {
            // Builds a new dialog, shows it and returns it so the caller can dismiss it later.
            CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
