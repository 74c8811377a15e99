/*
 * Dialog button handler that finishes the AmazonActivity reached through the error runnable's
 * UrlLoadThread, whichever button was pressed.
 */
package com.jalvedex.payment;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    private ErrorDialogRunnable errorRunnable;

    FinishOnClickListener(ErrorDialogRunnable errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        errorRunnable.thread.activity.finish();
    }
}
