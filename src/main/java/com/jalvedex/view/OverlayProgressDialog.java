/*
 * A progress dialog that inflates the "progressview" layout into an OverlayCustomDialog and routes
 * setMessage to the text view with id "message" in that layout.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.View;

import com.jalvedex.core.ResourceIds;

public class OverlayProgressDialog extends OverlayCustomDialog {

    private DynamicTextView messageView;
    
    public OverlayProgressDialog(Context context) {
        super(context);
        View contentView = getLayoutInflater().inflate(ResourceIds.layoutID("progressview"), null);
        setView(contentView);
        // The cast requires the layout's "message" view to be a DynamicTextView; any other type
        // throws ClassCastException during construction.
        messageView = (DynamicTextView) contentView.findViewById(ResourceIds.id("message"));
    }

    @Override
    public DynamicTextView getMessageView() {
        return messageView;
    }

    @Override
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
}
