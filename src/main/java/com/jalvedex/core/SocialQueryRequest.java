/*
 * Social query with its payload and delegate taken from the constructor, plus engine callback
 * fields for the function, ID and param.
 */
package com.jalvedex.core;

import com.jalvedex.game.ObjNative;
import com.jalvedex.social.PPYSocialQuery;

import org.json.JSONObject;

public final class SocialQueryRequest extends PPYSocialQuery {
    public ObjNative func;
    public int id;
    public Object param;

    public SocialQueryRequest(JSONObject payload, PPYSocialQuery.QueryDelegate queryDelegate) {
        this.payload = payload;
        this.queryDelegate = queryDelegate;
    }
}
