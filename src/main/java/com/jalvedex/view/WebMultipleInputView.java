/*
 * A dialog with one text field and an optional picture button, configured from JSON and reporting
 * to a web view. configureWithJson stores the config and sets the hint, the title and the action
 * button label. It also wires the picture button when "attach" is "1". The action button calls the
 * config's "callback" script with its id and the typed text; the cancel button sends nothing.
 * setWebView must be called before either script path runs.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.JsonApi;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.StringUtils;

import org.json.JSONObject;

public class WebMultipleInputView extends CustomDialog implements DialogInterface.OnClickListener {
    private PapayaWebView webView;
    private JSONObject config;
    private Button picButton;
    private EditText textEdit;

    public WebMultipleInputView(Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(ResourceIds.layoutID("multilayout"), null);
        setView(contentView);
        picButton = (Button) contentView.findViewById(ResourceIds.id("lbspic"));
        textEdit = (EditText) contentView.findViewById(ResourceIds.id("multitext"));
        // Cancel uses BUTTON1, which falls into onClick's default branch.
        setButton(DialogInterface.BUTTON1, AppFacade.getApplicationContext().getString(ResourceIds.stringID("base_cancel")), this);
    }

    public void configureWithJson(JSONObject json) {
        config = json;
        if (JsonApi.getJsonString(config, "initValue") != null) {
            textEdit.setHint(JsonApi.getJsonString(json, "initValue"));
        }
        // The label falls back to the "done" string both when the key is absent and when the
        // lookup yields null.
        String action = JsonApi.getJsonString(json, "actionbtn", AppFacade.getApplicationContext().getString(ResourceIds.stringID("done")));
        setButton(DialogInterface.BUTTON2, action == null ? AppFacade.getApplicationContext().getString(ResourceIds.stringID("done")) : action,
                this);
        String attach = JsonApi.getJsonString(json, "attach");
        // The picture button is wired only when "attach" is present and equals exactly "1".
        if (attach != null && "1".equals(JsonApi.getJsonString(json, "attach", "0"))) {
            picButton.setVisibility(View.VISIBLE);
            final WebMultipleInputView dialog = this;
            picButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    // The dialog is dismissed before the config's "action" script is called with
                    // the escaped lcid.
                    dialog.dismiss();
                    String lcid = JsonApi.getJsonString(dialog.config, "lcid");
                    dialog.webView.callJS(StringUtils.format("%s('%s')", JsonApi.getJsonString(dialog.config, "action"),
                            lcid == null ? null : JsonApi.escapeJS(lcid)));
                }
            });
        }
        setTitle(JsonApi.getJsonString(json, "title"));
    }

    public PapayaWebView getWebView() {
        return webView;
    }

    /**
     * Only BUTTON2 reaches the web view. Every other button returns without sending anything.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON2:
                String id = JsonApi.getJsonString(this.config, "id");
                // Both the id and the typed text are escaped for single-quoted JS strings.
                this.webView.callJS(StringUtils.format("%s('%s','%s')", JsonApi.getJsonString(this.config, "callback"),
                        id == null ? null : JsonApi.escapeJS(id), JsonApi.escapeJS(this.textEdit.getText().toString())));
                return;
            
            default:
                return;
        }
    }

    public void setWebView(PapayaWebView view) {
        webView = view;
    }
}
