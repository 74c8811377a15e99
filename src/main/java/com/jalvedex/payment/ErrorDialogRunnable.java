package com.jalvedex.payment;

import com.jalvedex.core.AppFacade;
import com.jalvedex.view.CustomDialog;

/**
 * Tells the user the payment page did not come in time; its one button closes the activity.
 */
final class ErrorDialogRunnable implements Runnable {
    final UrlLoadThread thread;

    ErrorDialogRunnable(UrlLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        new CustomDialog.Builder(thread.activity).setMessage(AppFacade.getString("web_loading_timeout"))
                .setPositiveButton(AppFacade.getString("close"), new FinishOnClickListener(this))
                .setCancelable(false).show();
    }
}
