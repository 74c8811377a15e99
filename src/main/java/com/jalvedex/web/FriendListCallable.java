/*
 * Runs for WebScript.listFriends_, sorting the session's friends and turning them into the JSON
 * text handed back to the page.
 */
package com.jalvedex.web;

import com.jalvedex.core.Session;
import com.jalvedex.social.PPYUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;

final class FriendListCallable implements Callable<String> {
    FriendListCallable() {
    }

    // Flat array of alternating user id and nickname, sorted by nickname
    @Override
    public final String call() throws Exception {
        JSONArray array = new JSONArray();
        ArrayList list = Session.getInstance().listFriends();
        Collections.sort(list, new NicknameComparator());
        // Two entries per friend, e.g. Bo (7) and Al (3) give [3,"Al",7,"Bo"].
        for (int i = 0; i < list.size(); i++) {
            PPYUser user = (PPYUser) list.get(i);
            array.put(user.getUserID());
            array.put(user.getNickname());
        }
        // No friends gives "[]", the same text WebScript uses as its fallback.
        return array.length() == 0 ? "[]" : array.toString();
    }
}
