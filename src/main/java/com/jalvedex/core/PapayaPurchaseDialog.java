package com.jalvedex.core;

import android.content.Context;

import com.jalvedex.purchase.PPYPayment;

/**
 * The web-flow twin of PapayaPaymentDialog: no page for it is known, so it confirms the same way.
 */
public class PapayaPurchaseDialog extends PapayaPaymentDialog {
	public PapayaPurchaseDialog(Context ctx, PPYPayment payment, int papayas) {
		super(ctx, payment, papayas);
	}
}
