/*
 * Carries an account type, name and password from a page call to the session's addIMAccount, so
 * the session is only reached when the posted task runs.
 */
package com.jalvedex.web;

import com.jalvedex.core.AppFacade;

final class AddImAccountRunnable implements Runnable {
    private String accountName;
    private String accountPassword;
    private int accountType;

    AddImAccountRunnable(int accountType, String accountName, String accountPassword) {
        this.accountType = accountType;
        this.accountName = accountName;
        this.accountPassword = accountPassword;
    }

    @Override
    public final void run() {
        AppFacade.getSession().addIMAccount(this.accountType, this.accountName, this.accountPassword);
    }
}
