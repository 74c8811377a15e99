/*
 * A newsfeed OfferItem that also carries the id, func and param NewsfeedManager needs to answer
 * the script.
 */
package com.jalvedex.core;

import com.jalvedex.game.ObjNative;

public final class NewsfeedPost extends OfferItem
{
    public int      id    = 0;
    public ObjNative func  = null;
    public Object   param = null;

    public NewsfeedPost(String caption, String message, int icon, ItemDelegate delegate)
    {
        super(caption, message, icon, delegate);
    }
}
