package com.jalvedex.view;

import android.content.Context;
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
  private ListView listView2;
  private String viewId;
  private PapayaWebView webView;
  private JSONObject options;
  private JSONArray optionsArray;
  private ArrayList<ConnectionRequest> pendingRequests = new ArrayList();
  private ArrayList<Drawable> icons = new ArrayList();
  private ItemAdapter adapter;

  public WebSelectorDialog(Context paramContext)
  {
    super(paramContext);
    LayoutInflater localLayoutInflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
    this.listView2 = ((ListView)localLayoutInflater.inflate(ResourceIds.layoutID("list_dialog"), null));
    this.adapter = new ItemAdapter(localLayoutInflater);
    this.listView2.setAdapter(this.adapter);
    this.listView2.setBackgroundResource(android.R.color.background_light);
    this.listView2.setOnItemClickListener(this);
    setView(this.listView2);
  }

  public void clear()
  {
    WebCache localWebCache = AppContext.getWebCache();
    Iterator localIterator = this.pendingRequests.iterator();
    while (localIterator.hasNext()) {
      ConnectionRequest localConnectionRequest = (ConnectionRequest)localIterator.next();
      if (localConnectionRequest != null) {
        localWebCache.removeRequest(localConnectionRequest);
        localConnectionRequest.setDelegate(null);
      }
    }
    this.pendingRequests.clear();
    this.icons.clear();
  }

  public void connectionFailed(final UrlConnection connection, int paramInt)
  {
	WebSelectorDialog self = this;
    UiUtils.post(new Runnable()
    {
      public final void run()
      {
    	ConnectionRequest localConnectionRequest = connection.getRequest();
        int i = self.pendingRequests.indexOf(localConnectionRequest);
        if (i != -1)
          self.pendingRequests.set(i, null);
      }
    });
  }

  public void connectionFinished(final UrlConnection connection)
  {
	  WebSelectorDialog self = this;
    UiUtils.post(new Runnable()
    {
      public final void run()
      {
    	ConnectionRequest localConnectionRequest = connection.getRequest();
        int i = self.pendingRequests.indexOf(localConnectionRequest);
        if (i != -1) {
          self.pendingRequests.set(i, null);
          ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(connection.getData());
          try {
            Drawable localDrawable = Drawable.createFromStream(localByteArrayInputStream, "icon");
            self.icons.set(i, localDrawable);
            self.adapter.notifyDataSetChanged();
          } finally {
            ImageUtils.close(localByteArrayInputStream);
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

  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
    Object localObject2;
    JSONObject localJSONObject = JsonApi.getJsonObject(this.optionsArray, paramInt);
    String str;
    if (this.webView != null) {
      str = JsonApi.getJsonString(this.options, "action");
      if (!(StringUtils.isEmpty(str))) {
        localObject2 = JsonApi.getJsonValue(localJSONObject, "value");
        if (localObject2 == null)
          this.webView.callJSFunc("%s(%d)", new Object[] { str, Integer.valueOf(paramInt) });
        else if ((localObject2 instanceof Number))
          this.webView.callJSFunc("%s(%s)", new Object[] { str, localObject2 });
        else
          this.webView.callJSFunc("%s('%s')", new Object[] { str, JsonApi.escapeJS(localObject2.toString()) });
      }
      else {
        localObject2 = JsonApi.getJsonValue(localJSONObject, "value");
        if (localObject2 == null)
          this.webView.callJSFunc("onSelectorDialogTapped('%s', %d)", new Object[] { this.viewId, Integer.valueOf(paramInt) });
        else if ((localObject2 instanceof Number))
          this.webView.callJSFunc("onSelectorDialogTapped('%s', %d, %s)", new Object[] { this.viewId, Integer.valueOf(paramInt), localObject2 });
        else
          this.webView.callJSFunc("onSelectorDialogTapped('%s', %d, '%s')", new Object[] { this.viewId, Integer.valueOf(paramInt), JsonApi.escapeJS(localObject2.toString()) });
      }
    }
  }

  public void refreshWithCtx(JSONObject paramJSONObject)
  {
    this.options = paramJSONObject;
    String str = JsonApi.getJsonString(this.options, "title");
    setTitle((str == null) ? getContext().getString(ResourceIds.stringID("web_selector_title")) : str);
    clear();
    this.optionsArray = JsonApi.getJsonArray(this.options, "options");
    URL localURL = this.webView.getPapayaURL();
    if (this.optionsArray != null) {
      WebCache localWebCache = AppContext.getWebCache();
      for (int i = 0; i < this.optionsArray.length(); i++) {
        this.icons.add(null);
        this.pendingRequests.add(null);
        JSONObject localJSONObject = JsonApi.getJsonObject(this.optionsArray, i);
        if (!("separator".equals(JsonApi.getJsonString(localJSONObject, "type"))))
        {
          String iconUri = JsonApi.getJsonString(localJSONObject, "icon");
          if (iconUri != null) {

            ConnectionRequest connectionRequest = new ConnectionRequest();
            connectionRequest.setDelegate(this);
            // Use the cached icon if present, otherwise queue a download for it
            CachedFile localCachedFile = localWebCache.fdFromPapayaUri(iconUri, localURL, connectionRequest);
            if (localCachedFile != null) {
              Drawable localDrawable = UiUtils.drawableFromFD(localCachedFile);
              this.icons.set(i, localDrawable);
            } else if (connectionRequest.getUrl() != null) {
              this.pendingRequests.set(i, connectionRequest);
            }
          }
        }
      }
      localWebCache.insertRequests(this.pendingRequests);
    }
    this.adapter.notifyDataSetChanged();
  }

  public void setViewId(String paramString)
  {
    this.viewId = paramString;
  }

  public void setWebView(PapayaWebView paramPapayaWebView) {
    this.webView = paramPapayaWebView;
  }

  final class ItemAdapter extends BaseAdapter
  {
    private LayoutInflater inflater;
    private WebSelectorDialog that;

    ItemAdapter(LayoutInflater layoutInflater)
    {
      this.that = WebSelectorDialog.this;
      this.inflater = layoutInflater;
    }

    public final int getCount()
    {
      return ((this.that.optionsArray == null) ? 0 : this.that.optionsArray.length());
    }

    public final Object getItem(int paramInt) {
      return Integer.valueOf(paramInt);
    }

    public final long getItemId(int paramInt) {
      return paramInt;
    }

    public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
      WebSelectorDialog.ViewHolder localViewHolder2;
      if (paramView == null) {
        paramView = this.inflater.inflate(ResourceIds.layoutID("list_item_3_part_inverse"), null);
        localViewHolder2 = new WebSelectorDialog.ViewHolder();
        localViewHolder2.iconView = ((ImageView)paramView.findViewById(ResourceIds.id("list_item_3_header")));
        localViewHolder2.titleView = ((TextView)paramView.findViewById(ResourceIds.id("list_item_3_content")));
        localViewHolder2.accessoryView = ((ImageView)paramView.findViewById(ResourceIds.id("list_item_3_accessory")));
        paramView.setTag(localViewHolder2);
      } else {
        localViewHolder2 = (WebSelectorDialog.ViewHolder)paramView.getTag();
      }
      JSONObject localJSONObject = JsonApi.getJsonObject(this.that.optionsArray, paramInt);
      localViewHolder2.titleView.setText(JsonApi.getJsonString(localJSONObject, "text"));
      Drawable localDrawable = (Drawable)this.that.icons.get(paramInt);
      if (localDrawable != null) {
        localViewHolder2.iconView.setImageDrawable(localDrawable);
        localViewHolder2.iconView.setVisibility(0);
        localViewHolder2.iconView.setBackgroundColor(0);
      } else {
        localViewHolder2.iconView.setVisibility(4);
      }
      String str = JsonApi.getJsonString(localJSONObject, "selected");
      int i = StringUtils.intValue(str, -1);
      if (i == 1) {
        localViewHolder2.accessoryView.setVisibility(0);
        localViewHolder2.accessoryView.setImageDrawable(this.inflater.getContext().getResources().getDrawable(ResourceIds.drawableID("ic_check_mark_light")));
        localViewHolder2.accessoryView.setBackgroundColor(0);
      } else {
        localViewHolder2.accessoryView.setVisibility(4);
      }
      return paramView;
    }
  }

  static final class ViewHolder
  {
    ImageView iconView;
    TextView titleView;
    ImageView accessoryView;
  }
}
