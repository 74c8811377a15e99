/*
 * A PPYPayment that also carries an id, a script func and a param; the constructor passes only the
 * payment fields to PPYPayment and leaves these three at 0 and null.
 */
package com.jalvedex.core;

import com.jalvedex.game.ObjNative;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;

import org.json.JSONObject;

public final class PaymentRequest extends PPYPayment
{
    public int      id    = 0;
    public ObjNative func  = null;
    public Object   param = null;

    public PaymentRequest(CharSequence productName, CharSequence productId, int amount, JSONObject extra, PPYPaymentDelegate delegate)
    {
        super(productName, productId, amount, extra, delegate);
    }
}
