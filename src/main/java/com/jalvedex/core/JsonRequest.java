/*
 * Builds a request from JSON. The url string becomes the target, and each inner array of the data
 * array is passed to addPostParam: the strings at index 1 and 2, then the int at index 0 (default
 * 0). Entries that are not arrays are skipped.
 */
package com.jalvedex.core;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonRequest extends ConnectionRequest {
    public JSONObject json;

    public JsonRequest(JSONObject json) {
        this.json = json;
        url = JsonApi.createURL(json.optString("url"));
        longTimeout = false;
        JSONArray data = json.optJSONArray("data");
        if (data != null) {
            int size = data.length();
            for (int i = 0; i < size; i++) {
                JSONArray entry = data.optJSONArray(i);
                if (entry != null) {
                    addPostParam(entry.optString(1), entry.optString(2), entry.optInt(
                            0, 0));
                }
            }
        }
    }

    public String getID() {
        return json.optString("id", "");
    }
}
