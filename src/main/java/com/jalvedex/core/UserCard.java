package com.jalvedex.core;

import android.text.format.DateUtils;

import com.jalvedex.social.PPYUser;

/**
 * A user: a friend, an IM contact (user id 0) or, through AppState, oneself. state is presence:
 * 0 offline, 1 online, 2 idle, 3 busy.
 */
public class UserCard extends Card implements PPYUser {
    protected int userID;
    protected String name;
    public String miniblog;
    /** Seconds since the epoch. */
    public long miniblogTime;

    public UserCard(int userID, String name) {
        this.userID = userID;
        this.name = name;
    }

    public int getUserID() {
        return userID;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return name;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public CharSequence getSubtitle() {
        return miniblog;
    }

    @Override
    public String getTimeLabel() {
        return miniblogTime == 0 ? null : DateUtils.getRelativeTimeSpanString(miniblogTime * 1000L).toString();
    }
}
