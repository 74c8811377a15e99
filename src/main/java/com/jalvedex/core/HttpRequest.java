/*
 * Tags a ConnectionRequest with the script-side data needed to answer it: the id returned to the
 * caller, the callback func, whether the response is parsed as JSON, a mode, and an opaque param
 * handed back on completion.
 */
package com.jalvedex.core;

import com.jalvedex.game.ObjNative;

import java.net.URL;

public class HttpRequest extends ConnectionRequest
{
    public int      id   = 0;
    public ObjNative func       = null;
    public boolean  parseJson  = false;
    public int      mode       = 0;
    public Object   param      = null;

    public HttpRequest(int id, URL url, boolean parseJson, ObjNative func, int mode, Object param)
    {
        super(url, false);

        this.id = id;
        this.parseJson  = parseJson;
        this.func = func;
        this.mode = mode;
        this.param = param;
        // Off by default; the map-only addPost overload in RequestManager turns it on after
        // construction.
        setRequireSid(false);
    }
    
    public HttpRequest(int id, URL url, boolean parseJson, ObjNative func, Object param)
    {
        super(url, false);

        this.id = id;
        this.parseJson  = parseJson;
        this.func = func;
        this.param = param;
        setRequireSid(false);
    }
}
