/*
 * A dialog that shows an offer's description and the app icon, with Share and Cancel buttons.
 * Share starts a NewsfeedRequest with this dialog as its delegate. The request's result comes back
 * to onNewsfeedFailed or onNewsfeedFinished, which pass it on to the offer's own delegate when it
 * has one.
 */
package com.jalvedex.core;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.jalvedex.social.PPYSession;
import com.jalvedex.view.AppIconView;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.LazyImageView;

public final class NewsfeedDialog extends CustomDialog implements
                                          DialogInterface.OnClickListener, ItemDelegate {
    private TextView contentView2;
    private LazyImageView iconView2;
    private OfferItem newsfeed;

    public NewsfeedDialog(Context context, OfferItem offerItem) {
        super(context);
        this.newsfeed = offerItem;
        
        this.setTitle(AppFacade.getString("dlg_post_newsfeed_title"));
        // The content layout is set before the two lookups below, which find their views in it.
        this.setView(this.getLayoutInflater().inflate(ResourceIds.layoutID("newsfeed_dialog_content"), null));
        this.contentView2 = (TextView)this.findViewById(ResourceIds.id("newsfeed_content"));
        this.iconView2 = (LazyImageView)this.findViewById(ResourceIds.id("app_icon"));
        this.contentView2.setText(offerItem.getDescription());
        this.iconView2.setImageUrl(AppIconView.composeAppIconUrl(PPYSession.getInstance().getAppID()));
        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; both buttons use this
        // object's onClick.
        this.setButton(-1, AppFacade.getString("button_share"), ((DialogInterface.OnClickListener)this));
        this.setButton(-2, AppFacade.getString("button_cancel"), ((DialogInterface.OnClickListener)this));
    
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Only the Share button starts a request; any other button does nothing here.
        if(which == -1) {
            new NewsfeedRequest(this.newsfeed, this).start(true);
        }
    }

    public final void onNewsfeedFailed(OfferItem offerItem, int errorCode, String details) {
        // Forwarding skips a null delegate, but the failure is logged either way with its code and
        // details.
        ItemDelegate delegate = offerItem.getDelegate();
        if(delegate != null) {
            delegate.onNewsfeedFailed(offerItem, errorCode, details);
        }

        Logger.w("onNewsfeedFailed: %d, %s", Integer.valueOf(errorCode), details);
    }

    public final void onNewsfeedFinished(OfferItem offerItem) {
        ItemDelegate delegate = offerItem.getDelegate();
        if(delegate != null) {
            delegate.onNewsfeedFinished(offerItem);
        }
    }
}
