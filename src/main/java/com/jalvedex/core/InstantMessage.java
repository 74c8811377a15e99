/*
 * Models one IM account as a contact section keyed by its account name. The account's state
 * decides which actions its menu offers. The nested Accounts list saves and loads type, account
 * and password for each entry as a count-prefixed binary record in the app's private storage.
 */
package com.jalvedex.core;

import android.content.Context;

import com.jalvedex.view.Action;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One IM account: its section holds the account's contacts while it is logged in.
 * imState: 0 offline, 1 online, 2 logging in.
 */
public class InstantMessage extends FriendsCardList {
    public int imType;
    public String account;
    public String password;
    /** The server's id of the logged-in connection; 0 when offline. */
    public int connectionId;
    public int imState;

    public InstantMessage(int imType, String account, String password) {
        this.imType = imType;
        this.account = account;
        this.password = password;
        // The section is named after the account.
        setName(account);
    }

    public void setImState(int state) {
        this.imState = state;
    }

    /** Log in (2) or log out (3), and delete (5); each carries this account. */
    @Override
    public List getActions() {
        ArrayList<Action> list = new ArrayList<Action>(2);
        // While online the first action logs out; in any other state it logs in.
        Action<Integer> action = imState == 1 ? new Action<Integer>(3, null, AppFacade.getString("im_logout"))
                : new Action<Integer>(2, null, AppFacade.getString("im_login"));
        // The login or logout action is disabled while a login is in progress.
        action.enabled = imState != 2;
        list.add(action);
        list.add(new Action<Integer>(5, null, AppFacade.getString("delete")));
        // Every action carries this account as its data, so the handler knows which account to act
        // on.
        for (Action a : list) {
            a.data = this;
        }
        return list;
    }

    /** The saved IM accounts. */
    public static final class Accounts extends ArrayList<InstantMessage> {
        public void saveToFile(String fileName) {
            try {
                // Layout: an int count, then for each account its int type and two modified-UTF-8
                // strings, account then password.
                DataOutputStream out = new DataOutputStream(AppFacade.getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE));
                try {
                    out.writeInt(size());
                    for (InstantMessage im : this) {
                        out.writeInt(im.imType);
                        out.writeUTF(im.account);
                        out.writeUTF(im.password);
                    }
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                // Any failure, including a null account or password rejected by writeUTF, is only
                // logged.
                Logger.e(e, "Failed to save " + fileName);
            }
        }

        /** A missing file leaves the list empty. */
        public void loadFromFile(String fileName) {
            // Cleared first, so a load that fails partway keeps the accounts read before the
            // error.
            clear();
            try {
                DataInputStream in = new DataInputStream(AppFacade.getApplicationContext().openFileInput(fileName));
                try {
                    for (int n = in.readInt(); n > 0; n--) {
                        // Java evaluates the arguments left to right, which matches the written
                        // order of type, account and password.
                        add(new InstantMessage(in.readInt(), in.readUTF(), in.readUTF()));
                    }
                } finally {
                    in.close();
                }
            } catch (java.io.FileNotFoundException e) {
                // nothing saved yet
            } catch (Exception e) {
                Logger.e(e, "Failed to load " + fileName);
            }
        }
    }
}
