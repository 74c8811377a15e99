/*
 * Tracks in-app payments that game code requests and reports each outcome back to the engine. add
 * gives each request an increasing ID, keeps it in the pending list and hands it to PPYSocial on
 * the main thread. Each delegate callback posts a task that locks the engine, then this manager.
 * The task calls the request's function with its ID, a status of 0 closed, -1 failed or 1
 * finished, the transaction and receipt bytes on success, and its param. The task then drops the
 * request from the pending list.
 */
package com.jalvedex.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.jalvedex.game.GameEngine;
import com.jalvedex.game.ObjNative;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSocial;

import java.util.ArrayList;

public final class PaymentManager implements PPYPaymentDelegate {
    GameEngine engine;
    /**
     * IDs start after this value, so the first payment gets 10001.
     */
    private int lastPaymentId = 10000;
    /**
     * The 10 is only the starting capacity, not a limit.
     */
    private ArrayList<PaymentRequest> pendingPayments = new ArrayList<PaymentRequest>(10);

    public PaymentManager(GameEngine engine) {
        this.engine = engine;
    }

    /**
     * Returns the new payment's ID, which the engine callback later receives as its first
     * argument.
     */
    public final synchronized int add(String name, String description, String icon, int priceInCent, ObjNative func, Object param) {
        this.lastPaymentId++;
        final PaymentRequest paymentRequest = new PaymentRequest(name, description, priceInCent, null, this);
        // A cached icon image is used directly. Otherwise the request gets the icon's URL to load.
        if (icon != null) {
            Bitmap bitmap = AppContext.getGameCache().resourceImage(icon);
            if (bitmap != null)
                paymentRequest.setIconDrawable(new BitmapDrawable(bitmap));
            else
                paymentRequest.setIconURL(GameConfig.url(icon).toString());
        }
        paymentRequest.id = this.lastPaymentId;
        paymentRequest.func = func;
        paymentRequest.param = param;
        this.pendingPayments.add(paymentRequest);
        // PPYSocial.addPayment always runs on the main thread. A call from another thread is
        // handed over to it.
        if (UiUtils.isMainThread()) {
            PPYSocial.addPayment(this.engine.context, paymentRequest);
        } else {
            UiUtils.runInHandlerThread(new Runnable() {
				@Override
				public final void run() {
					PPYSocial.addPayment(PaymentManager.this.engine.context, paymentRequest);
				}
            });
        }
        // Read while still holding the lock, so concurrent adds each get their own ID.
        return this.lastPaymentId;
    }

    /**
     * Reports status 0 with no transaction or receipt.
     */
    @Override
    public final synchronized void onPaymentClosed(PPYPayment payment) {
        final PaymentRequest paymentRequest = (PaymentRequest) payment;
        UiUtils.post(new Runnable() {
            @Override
            public final void run() {
                // The engine is locked before the manager, the same order as in the other two
                // callbacks.
                synchronized (PaymentManager.this.engine) {
                    synchronized (PaymentManager.this) {
                        if (paymentRequest.func != null)
                            PaymentManager.this.engine.callfunc(paymentRequest.func, new Object[] { Integer.valueOf(paymentRequest.id), Integer.valueOf(0), null, null, paymentRequest.param });
                        PaymentManager.this.pendingPayments.remove(paymentRequest);
                    }
                }
            }
        });
    }

    /**
     * Reports status -1. The error code and message are not passed on.
     */
    @Override
    public final synchronized void onPaymentFailed(PPYPayment payment, int i, String message) {
        final PaymentRequest paymentRequest = (PaymentRequest) payment;
        UiUtils.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (PaymentManager.this.engine) {
                    synchronized (PaymentManager.this) {
                        if (paymentRequest.func != null)
                            PaymentManager.this.engine.callfunc(paymentRequest.func, new Object[] { Integer.valueOf(paymentRequest.id), Integer.valueOf(-1), null, null, paymentRequest.param });
                        PaymentManager.this.pendingPayments.remove(paymentRequest);
                    }
                }
            }
        });
    }

    /**
     * Reports status 1 with the transaction ID and receipt as bytes.
     */
    @Override
    public final synchronized void onPaymentFinished(PPYPayment payment) {
        final PaymentRequest paymentRequest = (PaymentRequest) payment;
        UiUtils.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (PaymentManager.this.engine) {
                    synchronized (PaymentManager.this) {
                        if (paymentRequest.func != null)
                            PaymentManager.this.engine.callfunc(paymentRequest.func, new Object[] { Integer.valueOf(paymentRequest.id), Integer.valueOf(1), StringUtils.getBytes(paymentRequest.getTransactionID()), StringUtils.getBytes(paymentRequest.getReceipt()), paymentRequest.param });
                        PaymentManager.this.pendingPayments.remove(paymentRequest);
                    }
                }
            }
        });
    }

    /**
     * Calls engine.touchobj for the function and param of each pending request, skipping null
     * ones.
     */
    public final synchronized void touchCallbacks() {
        for (int i = 0; i < this.pendingPayments.size(); i++) {
            PaymentRequest paymentRequest = this.pendingPayments.get(i);
            if (paymentRequest.func != null)
                this.engine.touchobj(paymentRequest.func);
            if (paymentRequest.param == null)
                continue;
            this.engine.touchobj(paymentRequest.param);
        }
    }
}
