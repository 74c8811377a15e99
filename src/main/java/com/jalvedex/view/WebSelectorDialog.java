/*
 * Shows a list dialog of options that a web page supplies as JSON, loads each option's icon, and
 * reports a tapped option back to that page as a JavaScript call. refreshWithCtx reads the
 * options, fills the icon and pending-request lists with one slot per option, and hands uncached
 * icons to the web cache. Download callbacks are posted to the UI thread, where they fill the
 * matching icon slot and refresh the adapter. The web view must be set with setWebView before
 * refreshWithCtx, which reads its URL, and before taps can be reported.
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
import com.jalvedex.core.Clearable;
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSelectorDialog extends CustomDialog
  implements AdapterView.OnItemClickListener, UrlConnection.UrlConnectionListener, Clearable, JsonConfigurable
{
  private ListView optionList;
  private String viewId;
  private PapayaWebView webView;
  private JSONObject options;
  private JSONArray optionsArray;
  /**
   * Kept index-aligned with optionsArray: slot i holds the download still waiting for option i's
   * icon, or null when there is none or it has ended.
   */
  private ArrayList<ConnectionRequest> pendingRequests = new ArrayList();
  /**
   * Index-aligned with optionsArray like pendingRequests; a null slot means option i shows no
   * icon.
   */
  private ArrayList<Drawable> icons = new ArrayList();
  private ItemAdapter adapter;

  /**
   * Inflates the list view once and reuses it for the dialog's whole life; later refreshes only
   * swap the data behind the adapter.
   */
  public WebSelectorDialog(Context context)
  {
    super(context);
    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.optionList = ((ListView)inflater.inflate(ResourceIds.layoutID("list_dialog"), null));
    this.adapter = new ItemAdapter(inflater);
    this.optionList.setAdapter(this.adapter);
    this.optionList.setBackgroundResource(android.R.color.background_light);
    this.optionList.setOnItemClickListener(this);
    setView(this.optionList);
  }

  /**
   * Removes every queued icon download from the web cache and stops this dialog being its
   * delegate, then empties both index-aligned lists. A callback that still arrives finds no slot,
   * because indexOf returns -1 on the empty list.
   */
  public void clear()
  {
    WebCache webCache = AppContext.getWebCache();
    Iterator<ConnectionRequest> iterator = this.pendingRequests.iterator();
    while (iterator.hasNext()) {
      ConnectionRequest request = iterator.next();
      if (request != null) {
        webCache.removeRequest(request);
        request.setDelegate(null);
      }
    }
    this.pendingRequests.clear();
    this.icons.clear();
  }

  /**
   * Posted to the UI thread so it touches pendingRequests on the same thread as refreshWithCtx. It
   * only frees the slot, so that option keeps a null icon and shows none.
   */
  public void connectionFailed(final UrlConnection connection, int errorCode)
  {
    UiUtils.post(new Runnable()
    {
      public final void run()
      {
        ConnectionRequest request = connection.getRequest();
        int index = pendingRequests.indexOf(request);
        if (index != -1)
          pendingRequests.set(index, null);
      }
    });
  }

  /**
   * Looks up which option the finished request belongs to by its slot index. A request no longer
   * in the list, for example after clear, is ignored.
   */
  public void connectionFinished(final UrlConnection connection)
  {
    UiUtils.post(new Runnable()
    {
      public final void run()
      {
        ConnectionRequest request = connection.getRequest();
        int index = pendingRequests.indexOf(request);
        if (index != -1) {
          pendingRequests.set(index, null);
          ByteArrayInputStream input = new ByteArrayInputStream(connection.getData());
          try {
            // Decodes the downloaded bytes into a drawable for the same index, then redraws the
            // list; the stream is closed even if decoding throws.
            Drawable icon = Drawable.createFromStream(input, "icon");
            icons.set(index, icon);
            adapter.notifyDataSetChanged();
          } finally {
            ImageUtils.close(input);
          }
        }
      }
    });
  }

  public String getViewId()
  {
    return this.viewId;
  }

  public PapayaWebView getWebView() {
    return this.webView;
  }

  /**
   * Does nothing without a web view. If the options JSON names an "action" function, that function
   * is called with the option's value, or with its position when it has no value. Otherwise a
   * fixed callback receives the viewId, the position and any value.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Object value;
    JSONObject option = JsonApi.getJsonObject(this.optionsArray, position);
    String action;
    if (this.webView != null) {
      action = JsonApi.getJsonString(this.options, "action");
      if (!(StringUtils.isEmpty(action))) {
        value = JsonApi.getJsonValue(option, "value");
        // Example: action "pick" and tapped position 2 with no value gives pick(2); value 5 gives
        // pick(5); value "red" gives pick('red'), with the text escaped for a JavaScript string.
        if (value == null)
          this.webView.callJSFunc("%s(%d)", action, Integer.valueOf(position));
        else if ((value instanceof Number))
          this.webView.callJSFunc("%s(%s)", action, value);
        else
          this.webView.callJSFunc("%s('%s')", action, JsonApi.escapeJS(value.toString()));
      }
      else {
        value = JsonApi.getJsonValue(option, "value");
        // Same three cases for the fixed callback; for viewId "v1", position 0 and value "x", this
        // gives onSelectorDialogTapped('v1', 0, 'x').
        if (value == null)
          this.webView.callJSFunc("onSelectorDialogTapped('%s', %d)", this.viewId, Integer.valueOf(position));
        else if ((value instanceof Number))
          this.webView.callJSFunc("onSelectorDialogTapped('%s', %d, %s)", this.viewId, Integer.valueOf(position), value);
        else
          this.webView.callJSFunc("onSelectorDialogTapped('%s', %d, '%s')", this.viewId, Integer.valueOf(position), JsonApi.escapeJS(value.toString()));
      }
    }
  }

  /**
   * Replaces the dialog's content with a new options JSON and uses a default string resource when
   * it has no title.
   */
  public void refreshWithCtx(JSONObject ctx)
  {
    this.options = ctx;
    String title = JsonApi.getJsonString(this.options, "title");
    setTitle((title == null) ? getContext().getString(ResourceIds.stringID("web_selector_title")) : title);
    // Drops the previous list's downloads and icons before the new array is read, so old callbacks
    // cannot write into the new slots.
    clear();
    this.optionsArray = JsonApi.getJsonArray(this.options, "options");
    URL pageUrl = this.webView.getPapayaURL();
    if (this.optionsArray != null) {
      WebCache webCache = AppContext.getWebCache();
      for (int i = 0; i < this.optionsArray.length(); i++) {
        // Adds a null slot for every option, separators included, so slot i always matches
        // position i in the list.
        this.icons.add(null);
        this.pendingRequests.add(null);
        JSONObject option = JsonApi.getJsonObject(this.optionsArray, i);
        if (!("separator".equals(JsonApi.getJsonString(option, "type"))))
        {
          String iconUri = JsonApi.getJsonString(option, "icon");
          if (iconUri != null) {

            ConnectionRequest connectionRequest = new ConnectionRequest();
            connectionRequest.setDelegate(this);
            // Use the cached icon if present, otherwise queue a download for it
            CachedFile cachedFile = webCache.fdFromPapayaUri(iconUri, pageUrl, connectionRequest);
            if (cachedFile != null) {
              Drawable icon = UiUtils.drawableFromFD(cachedFile);
              this.icons.set(i, icon);
            } else if (connectionRequest.getUrl() != null) {
              this.pendingRequests.set(i, connectionRequest);
            }
          }
        }
      }
      // The whole list is passed, null slots included.
      webCache.insertRequests(this.pendingRequests);
    }
    this.adapter.notifyDataSetChanged();
  }

  public void setViewId(String viewId)
  {
    this.viewId = viewId;
  }

  public void setWebView(PapayaWebView webView) {
    this.webView = webView;
  }

  final class ItemAdapter extends BaseAdapter
  {
    private LayoutInflater inflater;

    ItemAdapter(LayoutInflater layoutInflater)
    {
      this.inflater = layoutInflater;
    }

    /**
     * Zero rows until refreshWithCtx has read an "options" array.
     */
    public final int getCount()
    {
      return ((optionsArray == null) ? 0 : optionsArray.length());
    }

    public final Object getItem(int position) {
      return Integer.valueOf(position);
    }

    public final long getItemId(int position) {
      return position;
    }

    /**
     * Reuses row views through the ViewHolder stored as the tag, so findViewById runs only when a
     * row is first inflated.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
      WebSelectorDialog.ViewHolder holder;
      if (convertView == null) {
        convertView = this.inflater.inflate(ResourceIds.layoutID("list_item_3_part_inverse"), null);
        holder = new WebSelectorDialog.ViewHolder();
        holder.iconView = ((ImageView)convertView.findViewById(ResourceIds.id("list_item_3_header")));
        holder.titleView = ((TextView)convertView.findViewById(ResourceIds.id("list_item_3_content")));
        holder.accessoryView = ((ImageView)convertView.findViewById(ResourceIds.id("list_item_3_accessory")));
        convertView.setTag(holder);
      } else {
        holder = (WebSelectorDialog.ViewHolder)convertView.getTag();
      }
      JSONObject option = JsonApi.getJsonObject(optionsArray, position);
      holder.titleView.setText(JsonApi.getJsonString(option, "text"));
      Drawable icon = icons.get(position);
      if (icon != null) {
        holder.iconView.setImageDrawable(icon);
        holder.iconView.setVisibility(View.VISIBLE);
        holder.iconView.setBackgroundColor(Color.TRANSPARENT);
      } else {
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not a
        // row has an icon.
        holder.iconView.setVisibility(View.INVISIBLE);
      }
      String selected = JsonApi.getJsonString(option, "selected");
      // The string is parsed as an int with -1 as the fallback, and only exactly 1 shows the check
      // mark; for example "1" shows it and "0" hides it.
      int checked = StringUtils.intValue(selected, -1);
      if (checked == 1) {
        holder.accessoryView.setVisibility(View.VISIBLE);
        holder.accessoryView.setImageDrawable(this.inflater.getContext().getResources().getDrawable(ResourceIds.drawableID("ic_check_mark_light")));
        holder.accessoryView.setBackgroundColor(Color.TRANSPARENT);
      } else {
        holder.accessoryView.setVisibility(View.INVISIBLE);
      }
      return convertView;
    }
  }

  static final class ViewHolder
  {
    ImageView iconView;
    TextView titleView;
    ImageView accessoryView;
  }
}
