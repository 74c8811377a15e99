package com.jalvedex.view;

import org.json.JSONObject;

/**
 * A view or dialog configured from the JSON ctx a page sends.
 */
public interface JsonConfigurable {
    void refreshWithCtx(JSONObject ctx);
}
