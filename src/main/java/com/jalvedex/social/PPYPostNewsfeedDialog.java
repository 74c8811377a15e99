/*
 * Confirmation dialog that shows a newsfeed message beside the current app's icon and, when the
 * user taps the share button, posts the message, URI and image bytes through SocialManager. The
 * constructor builds the whole view from named resources and wires both buttons to this object's
 * onClick. setMessage and setUri can change what will be posted before the user confirms, and
 * setMessage also refreshes the visible text.
 */
package com.jalvedex.social;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.view.AppIconView;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.LazyImageView;

/**
 * 发布Newsfeed的对话框
 */
public final class PPYPostNewsfeedDialog extends CustomDialog implements
		DialogInterface.OnClickListener {
	private String message;
	private TextView contentView3;
	private LazyImageView iconView3;
	private String uri;
	private byte[] imageData;

	public PPYPostNewsfeedDialog(Context context, String message) {
		// Posts with no URI and no image data.
		this(context, message, null, null);
	}

	/**
	 * @param context [上下文]
	 * @param message [消息正文]
	 * @param uri [目标地址]
	 * @param imageData [附带数据]
	 */
	public PPYPostNewsfeedDialog(Context context, String message, String uri,
			byte[] imageData) {
		super(context);
		this.message = message;
		this.uri = uri;
		this.imageData = imageData;
		setTitle(AppFacade.getString("dlg_post_newsfeed_title"));
		LayoutInflater inflater = getLayoutInflater();
		// Layout and view lookups go by resource name through ResourceIds, and findViewById is
		// called only after setView has installed the inflated layout.
		View view = inflater.inflate(ResourceIds
				.layoutID("newsfeed_dialog_content"), null);
		setView(view);
		contentView3 = (TextView) findViewById(ResourceIds.id("newsfeed_content"));
		iconView3 = (LazyImageView) findViewById(ResourceIds.id("app_icon"));
		contentView3.setText(message);
		// The icon URL is built from the current session's app ID rather than passed in by the
		// caller.
		iconView3.setImageUrl(
				AppIconView.composeAppIconUrl(PPYSession.getInstance()
						.getAppID()));
		setButton(Dialog.BUTTON_POSITIVE, AppFacade
				.getString("button_share"), this);
		setButton(Dialog.BUTTON_NEGATIVE, AppFacade
				.getString("button_cancel"), this);
	}

	/** 
	 * 实现OnClickListener方法，可以监听对话框上的点击事件
	 * @see android.content.DialogInterface.OnClickListener#onClick (android.content.DialogInterface,
	 *      int) 
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Dialog.BUTTON_POSITIVE is -1, so only the share button posts; the cancel button also
		// reaches this method but triggers no post.
		if (which == -1) { // positive
			SocialManager.getInstance().postNewsfeed(message, uri, imageData);
		}
	}

	/**
	 * 设置对话框中消息正文
	 * @param message
	 */
	public final void setMessage(String message) {
		// Updates both the stored text that onClick posts and the visible TextView, so the two
		// stay equal.
		this.message = message;
		contentView3.setText(message);
	}

	/**
	 * 设置Newsfeed的URI
	 * @param uri
	 */
	public final void setUri(String uri) {
		// Only the posted URI changes here; nothing on screen shows it.
		this.uri = uri;
	}
}
