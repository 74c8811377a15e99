/*
 * Card showing a user by name, with the subtitle "allow" or "disallow" by whether the user's ID is
 * in the session's private-chat whitelist.
 */
package com.jalvedex.core;

import android.graphics.drawable.Drawable;

public final class PrivateChatAllowCard extends Card {
    public int userId;
    public String userName;
    public int priority;
    public boolean online;

    @Override
    public final Drawable getDefaultDrawable() {
        return AppFacade.getBitmapDrawable("avatar_unknown");
    }

    @Override
    public final boolean isGrayScaled() {
        return false;
    }

    @Override
    public final CharSequence getSubtitle() {
        // Reads the whitelist on each call, so the subtitle follows changes without updating the
        // card.
        return AppFacade.getSession().getPrivateChatWhiteList().contains(Integer.valueOf(this.userId)) ? AppFacade.getString("allow") : AppFacade.getString("disallow");
    }

    @Override
    public final String getTimeLabel() {
        return null;
    }

    @Override
    public final String getTitle() {
        return this.userName;
    }
}
