/*
 * Shows a web page's options in a list dialog and sends the chosen option back to the page by
 * script. configure reads the options from the JSON context, builds the list and its adapter, and
 * takes each option's icon from the web cache. Icons not yet cached are fetched through queued
 * requests. The connection callbacks run through UiUtils.post, store the loaded icon and refresh
 * the list. A tap writes the value and text into the page's named variables, calls the action,
 * dismisses the dialog and drops any pending icon requests.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.CachedFile;
import com.jalvedex.core.ConnectionRequest;
import com.jalvedex.core.ImageUtils;
import com.jalvedex.core.JsonApi;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.UrlConnection;
import com.jalvedex.core.WebCache;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebListDialogWrapper implements AdapterView.OnItemClickListener,
    UrlConnection.UrlConnectionListener {
  /**
   * requests and drawables run parallel to options: slot ix holds that option's pending request
   * and loaded icon, or null for either.
   */
  private ArrayList<ConnectionRequest> requests = new ArrayList<ConnectionRequest>();
  private ArrayList<Drawable> drawables = new ArrayList<Drawable>();
  private OptionsAdapter adapter;
  private CustomDialog dialog;
  private JSONObject ctx;
  private JSONArray options;
  private ListView listView;
  private PapayaWebView webView;

  public WebListDialogWrapper(CustomDialog dialog, PapayaWebView webView,
      JSONObject ctx) {
    this.dialog = dialog;
    this.webView = webView;
    this.ctx = ctx;
    configure();
  }

  /**
   * Removes pending requests from the cache and unhooks this listener. Once both lists are
   * cleared, a late callback finds no index and is ignored.
   */
  private void clearResources() {
    WebCache webCache = AppContext.getWebCache();
    for (ConnectionRequest req : requests) {
      if (req != null) {
        webCache.removeRequest(req);
        req.setDelegate(null);
      }
    }
    requests.clear();
    drawables.clear();
  }

  private void configure() {
    String title = JsonApi.getJsonString(ctx, "title");
    if (title == null) {
      title = dialog.getContext().getString(
          ResourceIds.stringID("web_selector_title"));
    }
    dialog.setTitle(title);
    dialog.setIcon(ResourceIds.drawableID("alert_icon_check"));
    LayoutInflater li = (LayoutInflater) dialog.getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    listView = (ListView) li.inflate(ResourceIds.layoutID("list_dialog"),
        null);

    options = JsonApi.getJsonArray(ctx, "options");
    URL papayaURL = webView.getPapayaURL();
    if (options != null) {
      WebCache webCache = AppContext.getWebCache();
      // Nulls are added to both lists before any skip, so the indexes stay aligned with options
      // even for separators and options without an icon.
      for (int ix = 0; ix < options.length(); ix++) {
        drawables.add(null);
        requests.add(null);
        JSONObject opt = JsonApi.getJsonObject(options, ix);
        String type = JsonApi.getJsonString(opt, "type");
        if ("separator".equals(type)) {
          continue;
        }
        String uri = JsonApi.getJsonString(opt, "icon");
        if (StringUtils.isEmpty(uri)) {
          continue;
        }

        ConnectionRequest request = new ConnectionRequest();
        request.setDelegate(this);
        // A cached icon is decoded now; otherwise the request is kept only if fdFromPapayaUri gave
        // it a URL to fetch.
        CachedFile cf = webCache.fdFromPapayaUri(uri, papayaURL, request);
        if (cf != null) {
          Drawable drawable = UiUtils.drawableFromFD(cf);
          drawables.set(ix, drawable);
        } else {
          if (request.getUrl() != null) {
            requests.set(ix, request);
          }
        }
      }
      // The whole list, null slots included, is handed to the cache in one call.
      webCache.insertRequests(requests);
    }
    adapter = new OptionsAdapter(li);
    listView.setAdapter(adapter);
    listView.setBackgroundResource(android.R.color.background_light);
    listView.setOnItemClickListener(this);
    dialog.setView(listView);
  }

  /**
   * A failed download only clears its slot, so that row's icon stays hidden.
   */
  public void connectionFailed(final UrlConnection connection, int errCode) {
    UiUtils.post(new Runnable() {
      public void run() {
        ConnectionRequest req = connection.getRequest();
        // The callback finds its option by the request object: the request stored in slot 2
        // belongs to option 2.
        int index = requests.indexOf(req);
        if (index != -1) {
          requests.set(index, null);
        }
      }
    });
  }

  public void connectionFinished(final UrlConnection connection) {
    UiUtils.post(new Runnable() {
      public void run() {
        ConnectionRequest req = connection.getRequest();
        int index = requests.indexOf(req);
        if (index != -1) {
          requests.set(index, null);
          // The downloaded bytes are decoded into the icon and the adapter is refreshed so the row
          // shows it; the stream is closed even if decoding throws.
          ByteArrayInputStream bais = new ByteArrayInputStream(connection.getData());
          try {
            Drawable drawable = Drawable.createFromStream(bais, "icon");
            drawables.set(index, drawable);
            adapter.notifyDataSetChanged();
          } finally {
            ImageUtils.close(bais);
          }
        }
      }
    });
  }

  public CustomDialog getDialog() {
    return dialog;
  }

  public PapayaWebView getWebView() {
    return webView;
  }

  /**
   * String values are quoted and escaped; other values are written as they print. For example,
   * value 5 with valueid sel gives sel=5, and action pick gives pick(5). The text variable
   * receives the icon URI when the option has no text. Without a web view, no script runs.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    JSONObject opt = JsonApi.getJsonObject(options, position);
    if (webView != null) {
      Object value = JsonApi.getJsonValue(opt, "value");
      String text = JsonApi.getJsonString(opt, "text");
      String icon = JsonApi.getJsonString(opt, "icon");
      String valueId = JsonApi.getJsonString(ctx, "valueid");
      String textId = JsonApi.getJsonString(ctx, "textid");
      String action = JsonApi.getJsonString(ctx, "action");
      if (valueId != null && value != null) {
        if (value instanceof String) {
          webView.callJS(StringUtils.format("%s='%s'", valueId,
              JsonApi.escapeJS((String) value)));
        } else {
          webView.callJS(StringUtils.format("%s=%s", valueId, value));
        }
      }
      if (textId != null) {
        if (text != null) {
          webView.callJS(StringUtils.format("%s='%s'", textId,
              JsonApi.escapeJS(text)));
        } else {
          webView.callJS(StringUtils.format("%s='%s'", textId, JsonApi.escapeJS(icon)));
        }
      }
      if (action != null && value != null) {
        if (value instanceof String) {
          webView.callJS(StringUtils.format("%s('%s')", action,
              JsonApi.escapeJS((String) value)));
        } else {
          webView.callJS(StringUtils.format("%s(%s)", action, value));
        }
      }
    }
    // The dialog is dismissed and icon requests are dropped whether or not a web view is set.
    dialog.dismiss();
    clearResources();
  }

  public void setWebView(PapayaWebView webView) {
    this.webView = webView;
  }

  /**
   * Child views are looked up once per inflated row and kept in its tag, so recycled rows skip
   * findViewById.
   */
  static final class ViewHolder {
    ImageView iconView;
    TextView textView;
    ImageView accessoryView;
  }

  final class OptionsAdapter extends BaseAdapter {
    private LayoutInflater li;

    OptionsAdapter(LayoutInflater li) {
      this.li = li;
    }

    public final int getCount() {
      return options == null ? 0 : options.length();
    }

    /**
     * Items are identified only by position; getView reads the option straight from options.
     */
    public final Object getItem(int position) {
      return position;
    }

    public final long getItemId(int position) {
      return position;
    }

    public final View getView(int position, View convertView,
        ViewGroup parent) {
      ViewHolder holder;
      View rootView;
      if (convertView == null) {
        rootView = li.inflate(
            ResourceIds.layoutID("list_item_3_part_inverse"), null);
        holder = new ViewHolder();
        holder.iconView = (ImageView) rootView.findViewById(ResourceIds.id("list_item_3_header"));
        holder.textView = (TextView) rootView.findViewById(ResourceIds.id("list_item_3_content"));
        holder.accessoryView = (ImageView) rootView.findViewById(ResourceIds.id("list_item_3_accessory"));
        rootView.setTag(holder);
      } else {
        rootView = convertView;
        holder = (ViewHolder) rootView.getTag();
      }
      JSONObject json = JsonApi.getJsonObject(options, position);
      holder.textView.setText(JsonApi.getJsonString(json, "text"));
      Drawable drawable = drawables.get(position);
      // A row without a loaded icon keeps the icon's space but hides it, which keeps the text
      // aligned.
      if (drawable != null) {
        holder.iconView.setImageDrawable(drawable);
        holder.iconView.setVisibility(View.VISIBLE);
        holder.iconView.setBackgroundColor(Color.TRANSPARENT);
      } else {
        holder.iconView.setVisibility(View.INVISIBLE);
      }
      // Only a selected value that parses to 1 shows the check mark; a missing or unparsable value
      // counts as -1.
      if (StringUtils.intValue(JsonApi.getJsonString(json, "selected"), -1) == 1) {
        holder.accessoryView.setVisibility(View.VISIBLE);
        holder.accessoryView.setImageDrawable(li.getContext().getResources().getDrawable(
            ResourceIds.drawableID("ic_check_mark_light")));
        holder.accessoryView.setBackgroundColor(Color.TRANSPARENT);
      } else {
        holder.accessoryView.setVisibility(View.INVISIBLE);
      }
      return rootView;
    }
  }
}
