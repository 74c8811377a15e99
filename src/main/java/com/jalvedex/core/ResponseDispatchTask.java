package com.jalvedex.core;

import org.json.JSONArray;

/**
 * Hands composite-response payloads to SocialManager when run.
 */
final class ResponseDispatchTask implements Runnable {
    private int type;
    private JSONArray array;

    ResponseDispatchTask(int type, JSONArray array) {
        this.type = type;
        this.array = array;
    }

    @Override
    public void run() {
        // type 1 carries a single response, otherwise a list of responses
        if (type == 1) {
            SocialManager.getInstance().handleResponse(array);
        } else {
            // Each element is passed separately. Elements that are not arrays are passed as null.
            for (int i = 0; i < array.length(); i++) {
                SocialManager.getInstance().handleResponse(array.optJSONArray(i));
            }
        }
    }
}
