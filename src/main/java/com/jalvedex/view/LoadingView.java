/*
 * Builds a framed horizontal row with a spinner followed by a loading label read by resource name.
 * fixAnimationBug hides and reshows the spinner; MaskLoadingView calls it whenever it is shown or
 * made visible.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.UiUtils;

public class LoadingView extends LinearLayout {
    private ProgressBar progressBar;
    private TextView    textView;

    public LoadingView(Context context) {
        super(context);
        setupViews(context);
    }

    private void setupViews(Context ctx) {
        this.progressBar = new ProgressBar(ctx);
        // The label uses the platform medium text appearance; its string is resolved by name
        // through ResourceIds.
        this.textView = new TextView(ctx, null, android.R.attr.textAppearanceMedium);
        this.textView.setBackgroundColor(Color.TRANSPARENT);
        this.textView.setText(AppFacade.getApplicationContext().getString(ResourceIds.stringID("web_loading")));
        this.textView.setGravity(Gravity.CENTER);
        setBackgroundResource(android.R.drawable.alert_dark_frame);

        // Spinner gets a fixed square size of rp(28) with rp(5) margins on every side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UiUtils.rp(28), UiUtils.rp(28));
        params.setMargins(UiUtils.rp(5), UiUtils.rp(5), UiUtils.rp(5), UiUtils.rp(5));
        this.addView(this.progressBar, params);

        // Label wraps its width and fills the row height, so the center gravity set above centers
        // the text vertically beside the spinner.
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        params.rightMargin = UiUtils.rp(5);
        this.addView(this.textView, params);
    }

    public void fixAnimationBug() {
        // GONE then VISIBLE in one call; the bar always ends visible.
        this.progressBar.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getTextView() {
        return textView;
    }
}
