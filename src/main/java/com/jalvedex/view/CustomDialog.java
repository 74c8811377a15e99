package com.jalvedex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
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

/**
 * A dialog with a title and icon, a message or list area, a custom view area and up to three
 * buttons. Which areas show is decided from their content each time show() is called.
 */
public class CustomDialog extends Dialog implements DialogInterface, View.OnClickListener {

    private LinearLayout titleContent;

    private ImageView iconView;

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

    public CustomDialog(Context paramContext) {
        super(paramContext, ResourceIds.styleID("DialogTheme"));
        // Feature 1 is Window.FEATURE_NO_TITLE. It has to be requested before setContentView, or
        // the platform throws.
        requestWindowFeature(1);
        setContentView(ResourceIds.layoutID("custom_dialog"));
        this.titleContent = ((LinearLayout) findView("dialog_title_content"));
        this.iconView = ((ImageView) findView("dialog_icon"));
        this.titleView = ((TextView) findView("dialog_title"));
        this.contentView = ((LinearLayout) findView("dialog_content"));
        this.messageView = ((TextView) findView("dialog_message"));
        this.messageView.setMovementMethod(new ScrollingMovementMethod());
        this.customContent = ((FrameLayout) findView("dialog_custom_content"));
        this.buttonContent = ((LinearLayout) findView("dialog_button_content"));
        this.positiveButton = ((Button) findView("dialog_button_positive"));
        this.neutralButton = ((Button) findView("dialog_button_neutral"));
        this.negativeButton = ((Button) findView("dialog_button_negative"));
        this.positiveButton.setOnClickListener(this);
        this.neutralButton.setOnClickListener(this);
        this.negativeButton.setOnClickListener(this);
    }

    /**
     * Unchecked cast to the caller's type. A missing id is only logged and returns null, so the
     * constructor's later calls on that view would throw.
     */
    protected <T> T findView(String paramString) {
        View localView = findViewById(ResourceIds.id(paramString));
        if (localView == null)
            Logger.w("can't find view with id %s", paramString);
        return (T) localView;
    }


    /**
     * Any other value returns null, and setButton then ignores it.
     */
    public Button getButton(int paramInt) {
        switch (paramInt) {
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
     * An item-selected listener takes precedence; when one is given, the click listener is never
     * attached. A click dismisses first, then reports the position as "which".
     */
    void initListView(ListAdapter paramListAdapter, final DialogInterface.OnClickListener paramOnClickListener, AdapterView.OnItemSelectedListener paramOnItemSelectedListener) {
        this.listView = ((ListView) getLayoutInflater().inflate(ResourceIds.layoutID("list_dialog"), null));
        this.listView.setAdapter(paramListAdapter);
        if (paramOnItemSelectedListener != null)
            this.listView.setOnItemSelectedListener(paramOnItemSelectedListener);
        else if (paramOnClickListener != null)
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public final void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
                    dismiss();
                    paramOnClickListener.onClick(CustomDialog.this, paramInt);
                }
            });
        // The list replaces everything in the content area, including the message view.
        this.contentView.removeAllViews();
        this.contentView.addView(this.listView);
    }

    /**
     * Dismisses before calling the listener, even when none is set, so a listener cannot keep the
     * dialog open.
     */
    public void onClick(View paramView) {
        dismiss();
        if (paramView == this.positiveButton) {
            if (this.positiveListener != null)
                this.positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        } else if (paramView == this.negativeButton) {
            if (this.negativeListener != null)
                this.negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        } else if ((paramView == this.neutralButton) && (this.neutralListener != null))
            this.neutralListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
    }

    public void setButton(int paramInt, CharSequence paramCharSequence, DialogInterface.OnClickListener paramOnClickListener) {
        Button localButton = getButton(paramInt);
        if (localButton != null) {
            localButton.setText(paramCharSequence);
            switch (paramInt) {
                case DialogInterface.BUTTON_POSITIVE:
                    this.positiveListener = paramOnClickListener;
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    this.neutralListener = paramOnClickListener;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    this.negativeListener = paramOnClickListener;
                    break;
            }
        }
    }

    public void setIcon(int paramInt) {
        this.iconView.setImageResource(paramInt);
    }

    public void setIcon(Drawable paramDrawable) {
        this.iconView.setImageDrawable(paramDrawable);
    }

    public void setMessage(CharSequence paramCharSequence) {
        this.messageView.setText(paramCharSequence);
    }

    public void setNegativeButton(CharSequence paramCharSequence, DialogInterface.OnClickListener paramOnClickListener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, paramCharSequence, paramOnClickListener);
    }

    public void setNeutralButton(CharSequence paramCharSequence, DialogInterface.OnClickListener paramOnClickListener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, paramCharSequence, paramOnClickListener);
    }

    public void setPositiveButton(CharSequence paramCharSequence, DialogInterface.OnClickListener paramOnClickListener) {
        setButton(DialogInterface.BUTTON_POSITIVE, paramCharSequence, paramOnClickListener);
    }

    /**
     * The window title feature is off, so the title is also written into the layout's own title
     * view.
     */
    public void setTitle(CharSequence paramCharSequence) {
        super.setTitle(paramCharSequence);
        this.titleView.setText(paramCharSequence);
    }

    public void setTitleBgRes(int paramInt) {
        this.titleContent.setBackgroundResource(paramInt);
    }

    public void setTitleColor(int paramInt) {
        this.titleView.setTextColor(paramInt);
    }

    /**
     * Null clears the custom area.
     */
    public void setView(View paramView) {
        this.customView = paramView;
        this.customContent.removeAllViews();
        if (this.customView != null)
            this.customContent.addView(this.customView);
    }

    /**
     * Visibility is recomputed on every show, so content changed before showing takes effect.
     */
    public void show() {
        updateVisibility();
        super.show();
    }

    /**
     * A custom view hides the message and list area. That area is also hidden when there is no
     * message and no list. The button bar is hidden when all three texts are empty; otherwise each
     * button shows only when it has text.
     */
    void updateVisibility() {
        if (this.customView != null) {
            this.customContent.setVisibility(View.VISIBLE);
            this.contentView.setVisibility(View.GONE);
        } else {
            this.customContent.setVisibility(View.GONE);
            if ((StringUtils.isEmpty(this.messageView.getText())) && (this.listView == null))
                this.contentView.setVisibility(View.GONE);
            else
                this.contentView.setVisibility(View.VISIBLE);
        }
        if ((StringUtils.isEmpty(this.positiveButton.getText())) && (StringUtils.isEmpty(this.neutralButton.getText())) && (StringUtils.isEmpty(this.negativeButton.getText()))) {
            this.buttonContent.setVisibility(View.GONE);
        } else {
            this.buttonContent.setVisibility(View.VISIBLE);
            this.positiveButton.setVisibility(StringUtils.isEmpty(this.positiveButton.getText()) ? View.GONE : View.VISIBLE);
            this.negativeButton.setVisibility(StringUtils.isEmpty(this.negativeButton.getText()) ? View.GONE : View.VISIBLE);
            this.neutralButton.setVisibility(StringUtils.isEmpty(this.neutralButton.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    public static class Builder {
        private Context ctx;
        /**
         * The title defaults to the app label.
         */
        private CharSequence title = PapayaConfig.appLabel;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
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

        public Builder(Context paramContext) {
            this.ctx = paramContext;

        }

        public CustomDialog create() {
            CustomDialog localCustomDialog = new CustomDialog(this.ctx);
            // Written straight to the title view; the window title is not set here.
            localCustomDialog.titleView.setText(this.title);
            if (this.iconId != 0)
                localCustomDialog.setIcon(this.iconId);
            // When both are set, the drawable is applied last and wins.
            if (this.icon != null)
                localCustomDialog.setIcon(this.icon);
            localCustomDialog.setView(this.customView);
            localCustomDialog.setMessage(this.message);
            // This is a reference comparison. A null text still reaches setButton, and
            // updateVisibility later hides any button whose text is empty.
            if (this.positiveText != "")
                localCustomDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.positiveText, this.positiveListener);
            else
                localCustomDialog.positiveButton.setVisibility(View.GONE);
            if (this.negativeText != "")
                localCustomDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.negativeText, this.negativeListener);
            else
                localCustomDialog.negativeButton.setVisibility(View.GONE);
            if (this.neutralText != "")
                localCustomDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.neutralText, this.neutralListener);
            else
                localCustomDialog.neutralButton.setVisibility(View.GONE);
            localCustomDialog.setCancelable(this.cancelable);
            localCustomDialog.setOnCancelListener(this.cancelListener);
            if (this.keyListener != null)
                localCustomDialog.setOnKeyListener(this.keyListener);
            // Items become an ArrayAdapter only when no adapter was set, so an explicit adapter
            // takes precedence.
            if ((this.adapter == null) && (this.items != null))
                this.adapter = new ArrayAdapter<CharSequence>(this.ctx, android.R.layout.select_dialog_item, android.R.id.text1, this.items);
            if (this.adapter != null)
                localCustomDialog.initListView(this.adapter, this.itemClickListener, this.itemSelectedListener);
            return localCustomDialog;
        }

        /**
         * setAdapter and setItems share itemClickListener; the last call wins.
         */
        public Builder setAdapter(ListAdapter paramListAdapter, DialogInterface.OnClickListener paramOnClickListener) {
            this.adapter = paramListAdapter;
            this.itemClickListener = paramOnClickListener;
            return this;
        }

        public Builder setCancelable(boolean paramBoolean) {
            this.cancelable = paramBoolean;
            return this;
        }

        public Builder setIcon(int paramInt) {
            this.iconId = paramInt;
            return this;
        }

        public Builder setIcon(Drawable paramDrawable) {
            this.icon = paramDrawable;
            return this;
        }

        public Builder setItems(int paramInt, DialogInterface.OnClickListener paramOnClickListener) {
            this.items = this.ctx.getResources().getTextArray(paramInt);
            this.itemClickListener = paramOnClickListener;
            return this;
        }

        public Builder setItems(CharSequence[] paramArrayOfCharSequence, DialogInterface.OnClickListener paramOnClickListener) {
            this.items = paramArrayOfCharSequence;
            this.itemClickListener = paramOnClickListener;
            return this;
        }

        public Builder setMessage(int paramInt) {
            this.message = this.ctx.getText(paramInt);
            return this;
        }

        public Builder setMessage(CharSequence paramCharSequence) {
            this.message = paramCharSequence;
            return this;
        }

        public Builder setNegativeButton(int paramInt, DialogInterface.OnClickListener paramOnClickListener) {
            this.negativeText = this.ctx.getText(paramInt);
            this.negativeListener = paramOnClickListener;
            return this;
        }

        public Builder setNegativeButton(CharSequence paramCharSequence, DialogInterface.OnClickListener paramOnClickListener) {
            this.negativeText = paramCharSequence;
            this.negativeListener = paramOnClickListener;
            return this;
        }

        public Builder setNeutralButton(int paramInt, DialogInterface.OnClickListener paramOnClickListener) {
            this.neutralText = this.ctx.getText(paramInt);
            this.neutralListener = paramOnClickListener;
            return this;
        }

        public Builder setNeutralButton(CharSequence paramCharSequence, DialogInterface.OnClickListener paramOnClickListener) {
            this.neutralText = paramCharSequence;
            this.neutralListener = paramOnClickListener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener paramOnCancelListener) {
            this.cancelListener = paramOnCancelListener;
            return this;
        }

        public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener paramOnItemSelectedListener) {
            this.itemSelectedListener = paramOnItemSelectedListener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener paramOnKeyListener) {
            this.keyListener = paramOnKeyListener;
            return this;
        }

        public Builder setPositiveButton(int paramInt, DialogInterface.OnClickListener paramOnClickListener) {
            this.positiveText = this.ctx.getText(paramInt);
            this.positiveListener = paramOnClickListener;
            return this;
        }

        public Builder setPositiveButton(CharSequence paramCharSequence, DialogInterface.OnClickListener paramOnClickListener) {
            this.positiveText = paramCharSequence;
            this.positiveListener = paramOnClickListener;
            return this;
        }

        public Builder setTitle(int paramInt) {
            this.title = this.ctx.getText(paramInt);
            return this;
        }

        public Builder setTitle(CharSequence paramCharSequence) {
            this.title = paramCharSequence;
            return this;
        }

        public Builder setView(View paramView) {
            this.customView = paramView;
            return this;
        }

        /**
         * Each call builds and shows a new dialog.
         */
        public CustomDialog show() {
            CustomDialog localCustomDialog = create();
            localCustomDialog.show();
            return localCustomDialog;
        }
    }
}
