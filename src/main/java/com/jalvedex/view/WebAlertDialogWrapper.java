/*
 * Fills an existing CustomDialog from a web JSON context and forwards its button taps to script in
 * a web view. The constructor sets the title, message, icon and up to three buttons straight away.
 * onClick later maps the tapped button back to its entry in the same context and runs that entry's
 * action. The web view is set separately, and taps before then run nothing.
 */
package com.jalvedex.view;

import android.content.DialogInterface;

import com.jalvedex.core.JsonApi;
import com.jalvedex.core.Logger;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.ResourceIds;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAlertDialogWrapper implements DialogInterface.OnClickListener {
  private CustomDialog alert;
  private JSONObject ctx;
  private PapayaWebView webView;

  public WebAlertDialogWrapper(CustomDialog dialog, JSONObject ctx) {
    alert = dialog;
    this.ctx = ctx;
    configureWithJson(this.ctx);
  }

  private void configureWithJson(JSONObject json) {
    ctx = json;
    alert.setTitle(JsonApi.getJsonString(json, "title"));
    String text = JsonApi.getJsonString(json, "text");
    // A missing message falls back to a fixed text, while the title is passed through as read.
    if (text == null) {
      text = "Unknown message";
    }
    alert.setMessage(text);

    // These are the same icon codes as WebAlertDialog: -1 or an unknown code leaves no icon.
    int icon = JsonApi.getJsonInt(json, "icon", -1);
    switch (icon) {
    case -1:
      alert.setIcon(0);
      break;

    case 0:
      alert.setIcon(ResourceIds.drawableID("alert_icon_check"));
      break;

    case 1:
      alert.setIcon(ResourceIds.drawableID("alert_icon_warning"));
      break;

    case 2:
      alert.setIcon(ResourceIds.drawableID("alert_icon_help"));
      break;

    default:
      Logger.w("unknown icon id %d", icon);
      alert.setIcon(0);
      break;
    }
    JSONArray buttons = JsonApi.getJsonArray(json, "buttons");
    if (buttons != null && buttons.length() > 0) {
      // Entries 0, 1 and 2 map to BUTTON1, BUTTON2 and BUTTON3, the mapping onClick reverses;
      // further entries are ignored.
      for (int ix = 0; ix < Math.min(buttons.length(), 3); ix++) {
        JSONObject obj = JsonApi.getJsonObject(buttons, ix);
        String buttonTitle = JsonApi.getJsonString(obj, "text");
        if (ix == 0) {
          alert.setButton(DialogInterface.BUTTON1, buttonTitle, this);
        } else if (ix == 1) {
          alert.setButton(DialogInterface.BUTTON2, buttonTitle,
              this);
        } else if (ix == 2) {
          alert.setButton(DialogInterface.BUTTON3, buttonTitle,
              this);
        }
      }
    } else {
      // With no buttons, one localized OK button is added; when tapped, onClick finds no buttons
      // and runs nothing.
      alert.setButton(DialogInterface.BUTTON1, alert.getContext()
          .getString(ResourceIds.stringID("alert_button_ok")), this);
    }
  }

  public CustomDialog getAlert() {
    return alert;
  }

  public JSONObject getCtx() {
    return ctx;
  }

  public PapayaWebView getWebView() {
    return webView;
  }

  public void onClick(DialogInterface dialog, int which) {
    JSONArray buttons = JsonApi.getJsonArray(ctx, "buttons");
    if (buttons != null && buttons.length() > 0) {
      // The index starts at 0, so a which value other than the three buttons reads the first
      // entry's action.
      int index = 0;
      if (which == DialogInterface.BUTTON1) {
        index = 0;
      } else if (which == DialogInterface.BUTTON2) {
        index = 1;
      } else if (which == DialogInterface.BUTTON3) {
        index = 2;
      }
      String action = JsonApi.getJsonString(JsonApi.getJsonObject(buttons,
          index), "action");
      if (action != null && webView != null) {
        webView.callJS(action);
      }
    }
  }

  public void setAlert(CustomDialog alert) {
    this.alert = alert;
  }

  public void setWebView(PapayaWebView webView) {
    this.webView = webView;
  }
}
