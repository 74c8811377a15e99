/*
 * Builds the dialog entirely in code. On the left is a 45×45 payment image; beside it is a column
 * holding "name: price" and a balance line formatted from the papayas argument. Both buttons route
 * to onClick, which hides the dialog and then reports to the payment's delegate.
 */
package com.jalvedex.core;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.view.OverlayCustomDialog;

/**
 * Confirmation to spend papayas on a payment, opened when the balance covers the price. No request
 * spends papayas, so "yes" reports the payment as failed; "no" and back report it closed.
 */
public class PapayaPaymentDialog extends OverlayCustomDialog implements OverlayCustomDialog.OnClickListener {
	private PPYPayment payment;

	public PapayaPaymentDialog(Context ctx, PPYPayment payment, int papayas) {
		super(ctx);
		this.payment = payment;

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		// The image view comes from PaymentPurchaseDialog, so both dialogs show the payment alike.
		layout.addView(PaymentPurchaseDialog.paymentImage(ctx, payment), new LinearLayout.LayoutParams(UiUtils.rp(45), UiUtils.rp(45)));

		LinearLayout texts = new LinearLayout(ctx);
		texts.setOrientation(LinearLayout.VERTICAL);
		// Wrap-content sizing lets the text column take only the width its two lines need, after a
		// 5-unit left margin.
		LinearLayout.LayoutParams texts_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		texts_params.leftMargin = UiUtils.rp(5);
		layout.addView(texts, texts_params);

		TextView nameText = new TextView(ctx);
		nameText.setTextSize(16);
		nameText.setTextColor(Color.BLACK);
		nameText.setText(payment.getName() + ": " + payment.getPapayas());
		texts.addView(nameText);

		TextView balanceText = new TextView(ctx);
		balanceText.setTextSize(14.0f);
		balanceText.setTextColor(Color.parseColor("#585858"));
		// papayas is the balance passed in by the caller; it is not read from the payment.
		balanceText.setText(StringUtils.format(AppFacade.getString("text_current_balance"), papayas));
		texts.addView(balanceText);

		this.setView(layout);
		this.setIcon(ResourceIds.drawableID("papaya"));
		this.setTitle(AppFacade.getString("wrong_title"));
		// "no" sits on the negative slot, which back also reaches
		this.setButton(DialogInterface.BUTTON_POSITIVE, AppFacade.getString("base_yes"), this);
		this.setButton(DialogInterface.BUTTON_NEGATIVE, AppFacade.getString("base_no"), this);
	}

	@Override
	public final void onClick(OverlayCustomDialog dialog, int which) {
		// The dialog is hidden before the delegate check, so it closes even when no delegate is
		// set.
		hide();
		PPYPaymentDelegate delegate = payment.getDelegate();
		if (delegate == null)
			return;
		// Only the positive button counts as "yes" and reports a failure with code 0 and no
		// message; any other value of which reports the payment closed.
		if (which == DialogInterface.BUTTON_POSITIVE)
			delegate.onPaymentFailed(payment, 0, null);
		else
			delegate.onPaymentClosed(payment);
	}
}
