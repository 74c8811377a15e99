/*
 * Handles clicks on the action buttons that FriendsExpandableAdapter puts in expanded group
 * headers. Each button carries an Action in its tag, and the action's id picks the work to do. Ids
 * 0 and 1 open links. Id 2 reconnects an instant-messaging account and id 3 closes one. Id 5 asks
 * for confirmation and then deletes an account entry. Id 4 does nothing.
 */
package com.jalvedex.core;

import android.content.DialogInterface;
import android.view.View;

import com.jalvedex.view.Action;
import com.jalvedex.view.CustomDialog;

final class ActionClickListener implements View.OnClickListener {
    /**
     * Used only to reach the hosting activity, for links and dialogs.
     */
    private FriendsExpandableAdapter adapter;

    ActionClickListener(FriendsExpandableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        final Action action = (Action) view.getTag();
        switch (action.id) {
            // An unknown id is logged and then falls through into case 4's return, so it is
            // otherwise ignored.
            default:
                Logger.e("unknown action id: " + action.id);
            case 4:
                return;
            case 0:
                ActivityLauncher.openPRIALink(adapter.activity, "static_newchatgroup");
                return;
            case 1:
                ActivityLauncher.openPRIALink(adapter.activity, "static_searchchatgroup");
                return;
            case 2:
                InstantMessage im = (InstantMessage) action.data;
                // The state is set and the session notified before any reply can arrive, so the
                // list redraws at once with the new state.
                im.setImState(2);
                AppFacade.send(4, Integer.valueOf(im.imType), im.account, im.password);
                AppFacade.getSession().fireDataStateChanged();
                return;
            case 3:
                InstantMessage closedIm = (InstantMessage) action.data;
                AppFacade.send(5, Integer.valueOf(closedIm.connectionId));
                AppFacade.getSession().closeIM(closedIm);
                return;
            // Case 5 is the only case that leaves the switch, falling through to the deletion code
            // below.
            case 5:
        }
        final InstantMessage data = (InstantMessage) action.data;
        // With no account attached, no dialog is shown and nothing is deleted.
        if (data != null) {
            new CustomDialog.Builder(adapter.activity).setMessage(AppFacade.getString("im_delete_confirm")).setPositiveButton(AppFacade.getString("delete"), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The account is closed before it leaves the list, and the list is saved only
                    // after the removal, so the saved file no longer holds the entry.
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
