/*
 * Dialog button listener with no action, used for showMessage's only button.
 */
package com.jalvedex.web;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
