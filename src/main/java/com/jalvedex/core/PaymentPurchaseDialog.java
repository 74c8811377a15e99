/*
 * Yes/No dialog shown for a PPYPayment, with the payment's icon and a prompt, then the user's
 * avatar, nickname and balance. Yes either starts an in-app billing purchase, with this dialog
 * passed to the billing manager, or closes the dialog and opens a web page. No and Back close it.
 * Closes, failures and finishes are passed on to the delegate held by the PPYPayment.
 */
package com.jalvedex.core;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSession;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.UserImageView;

public final class PaymentPurchaseDialog extends OverlayCustomDialog implements PPYPaymentDelegate, OverlayCustomDialog.OnClickListener {
	/**
	 * Payment being confirmed. Its delegate receives the closes, failures and finishes that this
	 * dialog passes on.
	 */
	private PPYPayment payment;
	/**
	 * Context the dialog was built with, handed on to the billing purchase call.
	 */
	private Context ctx;
	private ImageView divider;
	private LinearLayout userInfoLayout;
	private UserImageView avatarImage;
	private TextView nicknameText, balanceText;
	private Button negativeButton;
	/**
	 * Stays null with the short constructor, which keeps Yes off the billing path in onClick. The
	 * long constructor stores the application id used for the purchase.
	 */
	private String appId = null;

	/** The payment's icon, as a row's image. */
	static LazyImageView paymentImage(Context ctx, PPYPayment payment) {
		// Tries icon sources in a fixed order: a positive resource id wins over a drawable, and a
		// drawable wins over a URL. With none of them the view is GONE and takes no room in the
		// row.
		LazyImageView paymentImage = new LazyImageView(ctx);
		paymentImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (payment.getIconID() > 0) {
			paymentImage.setImageResource(payment.getIconID());
		} else if (payment.getIconDrawable() != null) {
			paymentImage.setImageDrawable(payment.getIconDrawable());
		} else if (payment.getIconURL() != null) {
			paymentImage.setImageUrl(payment.getIconURL());
		} else {
			paymentImage.setVisibility(View.GONE);
		}
		return paymentImage;
	}

	/**
	 * Short form: shows a fixed prompt, uses the papayas argument as the shown balance, and leaves
	 * appId null.
	 */
	public PaymentPurchaseDialog(Context ctx, PPYPayment payment, int papayas) {
		super(ctx);
		this.ctx = ctx;
		this.payment = payment;

		// Looked up by resource name from the dialog's own layout; its background is replaced
		// further down.
		negativeButton = findDialogView("dialog_button_negative");

		// Root column: a row with the payment icon and prompt, then the user-info row, then a
		// one-unit divider with margins above and below.
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout layout1 = new LinearLayout(ctx);
		layout1.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(layout1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LazyImageView paymentImage = paymentImage(ctx, payment);

		// The icon box and, later, the avatar box both use UiUtils.rp(45) for width and height.
		layout1.addView(paymentImage, new LinearLayout.LayoutParams(UiUtils.rp(45), UiUtils.rp(45)));

		LinearLayout layout2 = new LinearLayout(ctx);
		layout2.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layout2_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout2_params.leftMargin = UiUtils.rp(5);
		layout1.addView(layout2, layout2_params);

		TextView text = new TextView(ctx);
		text.setTextSize(16);
		text.setText(AppFacade.getString("payment_buy_papayas2"));
		text.setTextColor(Color.BLACK);
		layout2.addView(text);

		// User-info row: the avatar, then a column with the nickname over the balance, each text
		// given a layout weight of 1.
		userInfoLayout = new LinearLayout(ctx);
		userInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(userInfoLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		divider = new ImageView(ctx);
		LinearLayout.LayoutParams divider_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, UiUtils.rp(1));

		divider_params.topMargin = UiUtils.rp(5);
		divider_params.bottomMargin = UiUtils.rp(5);
		divider.setBackgroundResource(ResourceIds.drawableID("line"));
		layout.addView(divider, divider_params);

		avatarImage = new UserImageView(ctx);
		userInfoLayout.addView(avatarImage, new LinearLayout.LayoutParams(UiUtils.rp(45), UiUtils.rp(45)));

		LinearLayout nicknameLayout = new LinearLayout(ctx);
		nicknameLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams nickname_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		nickname_params.leftMargin = UiUtils.rp(5);
		userInfoLayout.addView(nicknameLayout, nickname_params);

		nicknameText = new TextView(ctx);
		nicknameText.setTextColor(Color.parseColor("#585858"));
		nicknameText.setTextSize(14.0f);
		// Long nicknames are cut in the middle, so both ends stay visible.
		nicknameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		nicknameLayout.addView(nicknameText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		balanceText = new TextView(ctx);
		balanceText.setTextColor(Color.parseColor("#585858"));
		balanceText.setTextSize(14.0f);
		nicknameLayout.addView(balanceText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		this.setView(layout);
		this.setIcon(ResourceIds.drawableID("papaya"));
		this.setTitle(AppFacade.getString("wrong_title"));
		// "yes" sits on the negative button slot, "no" on the positive one
		this.setButton(DialogInterface.BUTTON_NEGATIVE,
				AppFacade.getString("base_yes"), this);
		this.setButton(DialogInterface.BUTTON_POSITIVE,
				AppFacade.getString("base_no"), this);

		// Only the Yes button gets this background, which sets it apart from No.
		negativeButton.setBackgroundDrawable(AppFacade.getDrawable("top_bar_bg"));

		userInfoLayout.setVisibility(View.GONE);
		divider.setVisibility(View.VISIBLE);

		userInfoLayout.setVisibility(View.VISIBLE);
		// The avatar is requested by uid through a relative getavatarhead path. The nickname comes
		// from Session, and the balance shown is the papayas argument.
		avatarImage.setImageUrl(StringUtils.format("getavatarhead?uid=%d",
				PPYSession.getInstance().getUID()));
		nicknameText.setText(Session.getInstance().getNickname());
		balanceText.setText(StringUtils.format(AppFacade.getString("text_current_balance"),
				papayas));
	}

	/**
	 * Long form: the prompt names the papayas amount and the payment's name, and the balance comes
	 * from its own argument. A non-null appId makes Yes eligible for the billing path.
	 */
	public PaymentPurchaseDialog(Context ctx, PPYPayment payment, int papayas, String appId, int balance) {
		super(ctx);
		this.ctx = ctx;
		this.appId = appId;
		this.payment = payment;
		negativeButton = findDialogView("dialog_button_negative");

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout layout1 = new LinearLayout(ctx);
		layout1.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(layout1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LazyImageView paymentImage = paymentImage(ctx, payment);
		layout1.addView(paymentImage, new LinearLayout.LayoutParams(UiUtils.rp(45), UiUtils.rp(45)));

		LinearLayout layout2 = new LinearLayout(ctx);
		layout2.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layout2_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout2_params.leftMargin = UiUtils.rp(5);
		layout1.addView(layout2, layout2_params);

		TextView text = new TextView(ctx);
		text.setTextSize(16);
		// Two formatted strings are joined: the first takes the papayas count and the second takes
		// the payment name.
		text.setText(StringUtils.format(AppFacade.getString("payment_buy_papayas1"), papayas) +
				StringUtils.format(AppFacade.getString("payment_buy_papayas1_2"), payment.getName()));
		text.setTextColor(Color.BLACK);
		layout2.addView(text);

		userInfoLayout = new LinearLayout(ctx);
		userInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(userInfoLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		divider = new ImageView(ctx);
		LinearLayout.LayoutParams divider_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, UiUtils.rp(1));

		divider_params.topMargin = UiUtils.rp(5);
		divider_params.bottomMargin = UiUtils.rp(5);
		divider.setBackgroundResource(ResourceIds.drawableID("line"));
		layout.addView(divider, divider_params);

		avatarImage = new UserImageView(ctx);
		userInfoLayout.addView(avatarImage, new LinearLayout.LayoutParams(UiUtils.rp(45), UiUtils.rp(45)));

		LinearLayout nicknameLayout = new LinearLayout(ctx);
		nicknameLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams nickname_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		nickname_params.leftMargin = UiUtils.rp(5);
		userInfoLayout.addView(nicknameLayout, nickname_params);

		nicknameText = new TextView(ctx);
		nicknameText.setTextColor(Color.parseColor("#585858"));
		nicknameText.setTextSize(14.0f);
		nicknameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		nicknameLayout.addView(nicknameText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		balanceText = new TextView(ctx);
		balanceText.setTextColor(Color.parseColor("#585858"));
		balanceText.setTextSize(14.0f);
		nicknameLayout.addView(balanceText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		this.setView(layout);
		this.setIcon(ResourceIds.drawableID("papaya"));
		this.setTitle(AppFacade.getString("wrong_title"));
		// "yes" sits on the negative button slot, "no" on the positive one
		this.setButton(DialogInterface.BUTTON_NEGATIVE,
				AppFacade.getString("base_yes"), this);
		this.setButton(DialogInterface.BUTTON_POSITIVE,
				AppFacade.getString("base_no"), this);

		negativeButton.setBackgroundDrawable(AppFacade.getDrawable("top_bar_bg"));

		userInfoLayout.setVisibility(View.GONE);
		divider.setVisibility(View.VISIBLE);

		userInfoLayout.setVisibility(View.VISIBLE);
		avatarImage.setImageUrl(StringUtils.format("getavatarhead?uid=%d",
				PPYSession.getInstance().getUID()));
		nicknameText.setText(Session.getInstance().getNickname());
		// Here the shown balance is the separate balance argument, not papayas.
		balanceText.setText(StringUtils.format(AppFacade.getString("text_current_balance"),
				balance));

	}
	/**
	 * Finds a view in the dialog by resource name and casts it to whatever type the caller
	 * assigns. A missing view is logged and returned as null, and a view of another type fails
	 * with ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View>T findDialogView(String id_str) {
		View view = findViewById(ResourceIds.id(id_str));
		if (view==null) {
			Logger.w("can't find view with id %s", id_str);
		}
		return (T) view;
	}
	@Override
	protected final int getPreferredVisibility() {
		return 0;
	}

	/**
	 * Hides the dialog, then reports a close to the payment's delegate if it has one. It is used
	 * for No, Back, and the web-link branch of Yes.
	 */
	private void hideCallDelegate() {
		hide();
		PPYPaymentDelegate delegate = payment.getDelegate();
		if (delegate != null)
			delegate.onPaymentClosed(payment);
	}

	/**
	 * Yes goes to billing only when all four conditions hold: an appId, the source name "market",
	 * billing support, and the GLOBAL social region. Otherwise the dialog closes with a close
	 * report and a web page opens. No only closes with a close report.
	 */
	@Override
	public final void onClick(OverlayCustomDialog dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			Logger.d("appId = %s && PapayaConfig.SOURCE = %s && PPYBillingManager.getBilling().billingSupported() is %s",
					appId, GameConfig.sourceName, PPYBillingManager.getBilling().billingSupported());

			// Example: with the short constructor appId is null, so this check fails at once and
			// Yes takes the web-link branch.
			if (appId != null && GameConfig.sourceName.equals("market") && PPYBillingManager.getBilling().billingSupported() && SocialManager.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.GLOBAL) {
				// The dialog is hidden without notifying the payment's delegate. This object is
				// passed to purchase, so results arrive through its onPaymentFailed and
				// onPaymentFinished.
				hide();
				// The appId and payment are recorded with the billing manager first, and the
				// purchase is then started for the same appId.
				PPYBillingManager.getBilling().setPurchaseDetail(appId, payment);
				PPYBillingManager.getBilling().purchase(ctx, this ,appId);
			}
			else {
			hideCallDelegate();
			// The link is opened in a posted Runnable rather than inside this click handler.
			UiUtils.post(new Runnable() {
				@Override
				public void run() {
					ActivityLauncher.openPRIALink(null, "static_getpapayas");
				}
			});
			}

		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			hideCallDelegate();
		}
	}


	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back counts as No unless the dialog is showing loading. While loading, the key goes to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isLoading()) {
			onClick(this, DialogInterface.BUTTON_POSITIVE);
			hide();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * A close reported to this object is not passed on; closes reach the payment's delegate only
	 * through hideCallDelegate.
	 */
	@Override
	public final void onPaymentClosed(PPYPayment payment) {
	}

	@Override
	public final void onPaymentFailed(PPYPayment payment, final int errorCode,
			final String errorMessage) {
		// The loading indicator and the dialog go away before the payment's delegate hears of the
		// failure. The code and message are logged after forwarding.
		hideLoading();
		hide();

		PPYPaymentDelegate delegate = payment.getDelegate();
		if (delegate != null)
			delegate.onPaymentFailed(payment, errorCode, errorMessage);
		Logger.w("onPaymentFailed: %d, %s", errorCode, errorMessage);
	}

	@Override
	public final void onPaymentFinished(PPYPayment payment) {
		// Success follows the same order: hide loading and the dialog, then forward to the
		// payment's delegate if it has one.
		hideLoading();
		hide();

		PPYPaymentDelegate delegate = payment.getDelegate();
		if (delegate != null)
			delegate.onPaymentFinished(payment);
	}
}
