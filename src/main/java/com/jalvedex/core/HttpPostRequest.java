/*
 * Carries a POST body in one of two forms, a raw byte[] or a map of named fields, alongside the
 * id, callback and options held by HttpRequest. A field map is copied with every key turned into a
 * String, and its values either turned into Strings or kept as byte[]; formatMode records which
 * constructor ran, which is what isFieldString reports.
 */
package com.jalvedex.core;

import com.jalvedex.game.ObjNative;

import java.net.URL;
import java.util.HashMap;

public final class HttpPostRequest extends HttpRequest
{
    private HashMap<String, String> params          = new HashMap<String, String>();
    private HashMap<String, byte[]> byteParams      = new HashMap<String, byte[]>();
    private byte[]                 data            = null;
    /**
     * Stays 0 for the second constructor and is set to 2 by the first, so isFieldString is false
     * only for byte-valued field maps.
     */
    private int                    formatMode      = 0;

    public HttpPostRequest(int id, URL url, ObjNative func, Object data, Object param)
    {
        // Fixes parseJson to false and mode to 0, so the callback receives the raw response bytes.
        super(id, url, false, func, 0, param);
        formatMode = 2;
        if (data instanceof HashMap)
        {
            HashMap srcMap = (HashMap) data;
            HashMap dstMap = new HashMap();
            for (Object key: srcMap.keySet())
            {
                String k   = StringUtils.objectToString(key);
                // Each value must be a byte[]; any other type throws ClassCastException out of the
                // constructor.
                byte[] val = (byte[]) srcMap.get(key);
                dstMap.put(k, val);
            }
            setByteParams(dstMap);
        }
        else
            Logger.w("Incorrect data format in http request post.");
    }
   
    /**
	 * @param data - data为byte[] 或者是HashMap
	 */
    public HttpPostRequest(int id, URL url, boolean parseJson, ObjNative func, Object data, int mode, Object param)
    {
        super(id, url, parseJson, func, mode, param);
        // Anything other than byte[] or HashMap only logs a warning, leaving data null and params
        // empty.
        if (data instanceof byte[])
            setData((byte[]) data);
        else if (data instanceof HashMap)
        {
            HashMap srcMap  = (HashMap)data;
            HashMap dstMap  = new HashMap();
            // 先转换一次数据类型，再作为参数传给setParams
            for (Object key: srcMap.keySet())
            {
                String k   =  StringUtils.objectToString(key);
                String val =  StringUtils.objectToString(srcMap.get(key));
                dstMap.put(k, val);
            }
            setParams(dstMap);
        }
        else
            Logger.w("Incorrect data format in http request post.");
    }
    
    public final byte[] getData() { return data; }
    public final HashMap getParams() { return params; }
    public final HashMap getByteParams() { return byteParams; }
    public final boolean isFieldString() { return formatMode == 0; }

    public final void setData(byte[] data) { this.data = data; }
    public final void setParams(HashMap params) { this.params = params; }
    public final void setByteParams(HashMap byteParams) { this.byteParams = byteParams; }
}
