/*
 * An alert dialog filled from a web page's JSON context that reports button taps back to that
 * page's script. refreshWithCtx sets the message, icon, title and up to three buttons, and keeps
 * the context. onClick later looks up the tapped button in that same context to choose the script
 * to run. Setting an icon also sets a matching default title, so an explicit title has to be
 * applied after the icon.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;

import com.jalvedex.core.JsonApi;
import com.jalvedex.core.Logger;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAlertDialog extends CustomDialog implements
    DialogInterface.OnClickListener, JsonConfigurable {
  /**
   * Last context given to refreshWithCtx; while it is null, show adds a lone OK button.
   */
  private JSONObject ctx;
  private PapayaWebView webView;
  private String viewId;

  public WebAlertDialog(Context context) {
    super(context);
  }

  public String getViewId() {
    return viewId;
  }

  public PapayaWebView getWebView() {
    return webView;
  }

  /**
   * Runs the tapped entry's own action if it has one. Otherwise it calls the context-level action,
   * or onAlertViewButtonTapped when that is empty too, passing the view id (empty if unset) and
   * the index from dialogButtonToWebIndex. Nothing runs without a web view.
   */
  public void onClick(DialogInterface dialog, int which) {
    if (webView != null) {
      JSONArray buttons = JsonApi.getJsonArray(ctx, "buttons");
      int index = JsonApi.dialogButtonToWebIndex(which);
      String action = null;
      if (buttons != null) {
        action = JsonApi.getJsonString(JsonApi.getJsonObject(buttons, index),
            "action");
      }
      if (StringUtils.isEmpty(action)) {
        action = JsonApi.getJsonString(ctx, "action");
        String handler = StringUtils.isEmpty(action) ? "onAlertViewButtonTapped"
            : action;
        webView.noWarnCallJS(handler, StringUtils.format("%s('%s', %d)", handler, viewId != null ? viewId : "", index));
      } else {
        webView.callJS(action);
      }
    }
  }

  public void refreshWithCtx(JSONObject ctx) {
    this.ctx = ctx;
    String text = JsonApi.getJsonString(ctx, "text");
    if (text != null) {
      setMessage(text);
    }
    // -1 means no icon key, so the icon and default title are left unchanged. The icon comes
    // first, so a given title replaces its default title.
    int icon = JsonApi.getJsonInt(ctx, "icon", -1);
    if (icon != -1) {
      setIcon(icon);
    }
    if (JsonApi.getJsonString(ctx, "title") != null) {
      setTitle(JsonApi.getJsonString(ctx, "title"));
    }
    // Entries 0, 1 and 2 go to BUTTON2, BUTTON3 and BUTTON1 in that order. Entries past the third
    // are ignored, and an entry with no text is labelled Unknown.
    JSONArray buttons = JsonApi.getJsonArray(ctx, "buttons");
    if (buttons != null && buttons.length() > 0) {
      for (int ix = 0; ix < Math.min(buttons.length(), 3); ix++) {
        JSONObject obj = JsonApi.getJsonObject(buttons, ix);
        String buttonTitle = JsonApi.getJsonString(obj, "text");
        if (StringUtils.isEmpty(buttonTitle)) {
          buttonTitle = "Unknown";
        }
        if (ix == 0) {
          setButton(DialogInterface.BUTTON2, buttonTitle,
              this);
        } else if (ix == 1) {
          setButton(DialogInterface.BUTTON3, buttonTitle,
              this);
        } else if (ix == 2) {
          setButton(DialogInterface.BUTTON1, buttonTitle,
              this);
        }
      }
    } else {
      // With no buttons in the context, a single OK button still lets the user reach onClick.
      setButton(DialogInterface.BUTTON2, "OK", this);
    }
  }

  /**
   * Maps the icon codes shared with setIcon to a title resource: 0 note, 1 warning, 2 help, while
   * -1 and unknown codes clear the title.
   */
  public void setDefaultTitle(int icon) {
    if (StringUtils.isEmpty(null)) {
      switch (icon) {
      case -1:
        setTitle(null);
        break;

      case 0:
        setTitle(ResourceIds.stringID("note"));
        break;

      case 1:
        setTitle(ResourceIds.stringID("warning"));
        break;

      case 2:
        setTitle(ResourceIds.stringID("help"));
        break;

      default:
        Logger.w("unknown icon id %d", icon);
        setTitle(null);
        break;
      }
    }
  }

  @Override
  public void setIcon(int icon) {
    setDefaultTitle(icon);
    int androidIcon = 0;
    switch (icon) {
    case -1:
      androidIcon = 0;
      break;

    case 0:
      androidIcon = ResourceIds.drawableID("alert_icon_check");
      break;

    case 1:
      androidIcon = ResourceIds.drawableID("alert_icon_warning");
      break;

    case 2:
      androidIcon = ResourceIds.drawableID("alert_icon_help");
      break;

    default:
      Logger.w("unknown icon id %d", icon);
      androidIcon = 0;
      break;
    }
    super.setIcon(androidIcon);
  }

  public void setText(String text) {
    setMessage(text);
  }

  public void setViewId(String viewId) {
    this.viewId = viewId;
  }

  public void setWebView(PapayaWebView webView) {
    this.webView = webView;
  }

  @Override
  public void show() {
    if (ctx == null) {
      setButton(DialogInterface.BUTTON2, "OK", this);
    }
    super.show();
  }
}
