/*
 * Opens the Tapjoy offer wall for the signed-in user, but only while
 * AdWrapperView.runTapjoyInstance is true; otherwise it does nothing.
 */
package com.jalvedex.web;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.Logger;
import com.jalvedex.core.TapjoyConnector;
import com.jalvedex.view.AdWrapperView;

final class ShowTapjoyOffersRunnable implements Runnable {
    ShowTapjoyOffersRunnable() {
    }

    @Override
    public final void run() {
        if (AdWrapperView.runTapjoyInstance) {
            Integer userID = AppFacade.getSession().getUserID();
            Logger.e("userid %d  tosting %s", userID, userID.toString());
            // The session's user id is set on the connector as text before showOffers is called.
            TapjoyConnector.getTapjoyConnectInstance().setUserID(userID.toString());
            TapjoyConnector.getTapjoyConnectInstance().showOffers();
        }
    }
}
