/*
 * Asks the user to recommend the app, showing either the given message or, when it is empty, an
 * HTML-formatted default naming the app. Confirming posts that message to the newsfeed; cancel
 * posts nothing.
 */
package com.jalvedex.core;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.jalvedex.view.OverlayCustomDialog;

public final class RecommendDialog extends OverlayCustomDialog implements
		OverlayCustomDialog.OnClickListener {
	private CharSequence message;
	/**
	 * True when the default text replaced an empty message; onClick uses it to choose the newsfeed
	 * source.
	 */
	private boolean usingDefaultMessage = false;

	public RecommendDialog(Context ctx, CharSequence message) {
		super(ctx);
		if (StringUtils.isEmpty(message)) {
			message = Html.fromHtml(StringUtils.format(AppFacade
					.getString("dlg_recommend_message"), PapayaConfig.appLabel));
			usingDefaultMessage = true;
		}
		this.message = message;
		setMessage(this.message);
		setTitle(StringUtils.format(AppFacade.getString("dlg_recommend_title"),
				PapayaConfig.appLabel));
		setPositiveButton(AppFacade.getString("button_recommend"), this);
		setNegativeButton(AppFacade.getString("button_cancel"), this);
	}
	@Override
	protected final int getPreferredVisibility() {
		return 0;
	}
	@Override
	public final void onClick(OverlayCustomDialog dialog, int which) {
		// Only the confirm button acts. StringUtils.nullAsEmpty is applied to the message before
		// posting.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// newsfeed source: 1 for the default recommendation text, 2 for a custom message
			SocialManager.getInstance()
					.postNewsfeed(
							StringUtils.nullAsEmpty(message),
							null,
							usingDefaultMessage ? 1 : 2,
							null);
		}
	}

}
