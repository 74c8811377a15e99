package com.jalvedex.core;

import android.content.DialogInterface;
import android.view.View;

import com.jalvedex.view.Action;
import com.jalvedex.view.CustomDialog;

/**
 * Handles taps on group action buttons. The Action comes from the tapped view's tag.
 */
final class ActionClickListener implements View.OnClickListener {
    private FriendsExpandableAdapter adapter;

    ActionClickListener(FriendsExpandableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View paramView) {
        final Action action = (Action) paramView.getTag();
        switch (action.id) {
            // Unknown ids are logged, then fall through to case 4, which does nothing.
            default:
                Logger.e(new StringBuilder().append("unknown action id: ").append(action.id).toString());
            case 4:
                return;
            case 0:
                ActivityLauncher.openPRIALink(adapter.activity, "static_newchatgroup");
                return;
            case 1:
                ActivityLauncher.openPRIALink(adapter.activity, "static_searchchatgroup");
                return;
            // Sets the IM state to 2, sends message 4 with its type, account and password, then
            // notifies session listeners.
            case 2:
                InstantMessage localInstantMessage2 = (InstantMessage) action.data;
                localInstantMessage2.setImState(2);
                AppFacade.send(4, Integer.valueOf(localInstantMessage2.imType), localInstantMessage2.account, localInstantMessage2.password);
                AppFacade.getSession().fireDataStateChanged();
                return;
            // Sends message 5 with the connection id, then closes the IM in the session.
            case 3:
                InstantMessage localInstantMessage1 = (InstantMessage) action.data;
                AppFacade.send(5, Integer.valueOf(localInstantMessage1.connectionId));
                AppFacade.getSession().closeIM(localInstantMessage1);
                return;
            // Case 5 leaves the switch and reaches the delete confirmation below. Every other case
            // returns first.
            case 5:
        }
        final InstantMessage data = (InstantMessage) action.data;
        // Without IM data, no dialog is shown.
        if (data != null) {
            new CustomDialog.Builder(adapter.activity).setMessage(AppFacade.getString("im_delete_confirm")).setPositiveButton(AppFacade.getString("delete"), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // The IM is closed, removed, and the list saved to "papayaim1" before the card
                    // lists are rebuilt and listeners notified.
                    AppFacade.getSession().closeIM(data);
                    AppFacade.getSession().getIms().remove(data);
                    AppFacade.getSession().getIms().saveToFile("papayaim1");
                    AppFacade.getSession().refreshCardLists();
                    AppFacade.getSession().fireDataStateChanged();
                }
            }).setNegativeButton(AppFacade.getString("btn_cancel"), null).show();
        }
    }
}
