package com.jalvedex.purchase;

/**
 * Told how a payment ended: exactly one of the three calls ends it.
 */
public interface PPYPaymentDelegate {
	public void onPaymentClosed(PPYPayment payment);

	public void onPaymentFailed(PPYPayment payment, int errorCode, String message);

	public void onPaymentFinished(PPYPayment payment);
}
