/*
 * Shows a grid of icons listed in a JSON string and lets the user pick one for a web view script.
 * The constructor resolves each icon through the web cache. Cached icons are decoded at once; the
 * others are queued as requests. Two lists aligned by index hold either a drawable or a pending
 * request for each icon. Connection callbacks run on the handler thread, fill the slot for their
 * request and refresh the adapter. The adapter shows a progress bar while a slot is pending and an
 * image button otherwise. A tap calls the "action" script with the icon's index and URL, then
 * dismiss cancels pending requests and clears both lists.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.CachedFile;
import com.jalvedex.core.ConnectionRequest;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.ImageUtils;
import com.jalvedex.core.JsonApi;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.UrlConnection;
import com.jalvedex.core.WebCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebPicturesDialog extends CustomDialog implements View.OnClickListener, UrlConnection.UrlConnectionListener {
    /**
     * Aligned by index with drawables. A non-null entry means that icon is still loading.
     */
    private ArrayList<ConnectionRequest> pendingRequests;
    private ArrayList<Drawable> drawables;
    private PictureAdapter adapter;
    private JSONObject data;
    private int itemWidth;
    private int itemHeight;
    private GridView gridView;
    private PapayaWebView webView;

    public WebPicturesDialog(Context context, PapayaWebView theWebView, String info) {
        super(context);
        pendingRequests = new ArrayList<ConnectionRequest>();
        drawables = new ArrayList<Drawable>();
        webView = theWebView;
        // If data is null, both lists stay empty and itemWidth and itemHeight stay 0.
        data = JsonApi.parseJsonObject(info);
        if (data != null) {
            // Cell size defaults to 120 by 60.
            itemWidth = JsonApi.getJsonInt(data, "width", 120);
            itemHeight = JsonApi.getJsonInt(data, "height", 60);
            JSONArray icons = JsonApi.getJsonArray(data, "icons");
            WebCache webCache = AppContext.getWebCache();
            if (icons != null) {
                for (int i = 0; i < icons.length(); i++) {
                    String oneIconInfo = JsonApi.getJsonString(icons, i);
                    ConnectionRequest request = new ConnectionRequest();
                    request.setDelegate(this);
                    // A non-null cached file is decoded now. A null result means the icon must be
                    // fetched with this request.
                    CachedFile cachefile = webCache.fdFromPapayaUri(oneIconInfo, webView.getPapayaURL(), request);
                    if (cachefile != null) {
                        InputStream in = cachefile.openInput();
                        Drawable drawable = Drawable.createFromStream(in, "icon");
                        ImageUtils.close(in);
                        drawables.add(drawable);
                        // The null placeholder keeps both lists the same length and aligned.
                        pendingRequests.add(null);
                    } else {
                        drawables.add(null);
                        pendingRequests.add(request);
                        webCache.appendRequest(request);
                    }
                }
            }
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        gridView = (GridView) inflater.inflate(ResourceIds.layoutID("picdlgview"), null);
        // AUTO_FIT with stretching fits as many itemWidth columns as the grid allows, then widens
        // them. With spacing 0, a 400-wide grid and width 120 gives 3 columns.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(itemWidth);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        adapter = new PictureAdapter(context);
        gridView.setAdapter(adapter);
        setView(gridView);
        setTitle(AppFacade.getString("group_id"));
    }

    /**
     * A failed fetch clears the slot, so the cell shows an empty image button instead of a
     * spinner.
     */
    public void connectionFailed(final UrlConnection conn, int responseCode) {
        UiUtils.runInHandlerThread(new Runnable() {
            public void run() {
                // indexOf gives -1 once dismiss has cleared the lists, so late callbacks change
                // nothing.
                int idx = pendingRequests.indexOf(conn.getRequest());
                if (idx != -1) {
                    pendingRequests.set(idx, null);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void connectionFinished(final UrlConnection conn) {
        UiUtils.runInHandlerThread(new Runnable() {
            public void run() {
                int idx = pendingRequests.indexOf(conn.getRequest());
                if (idx != -1) {
                    pendingRequests.set(idx, null);
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(conn.getData());
                    try {
                        // The decoded drawable fills the slot that has just stopped pending.
                        Drawable drawable = Drawable.createFromStream(byteIn, "icon");
                        drawables.set(idx, drawable);
                        adapter.notifyDataSetChanged();
                    } finally {
                        ImageUtils.close(byteIn);
                    }
                }
            }
        });
    }

    public void dismiss() {
        WebCache webCache = AppContext.getWebCache();
        // Each unfinished request is removed from the cache queue and loses its delegate, so it no
        // longer reports to this dialog.
        for (ConnectionRequest request : pendingRequests) {
            if (request != null) {
                webCache.removeRequest(request);
                request.setDelegate(null);
            }
        }
        pendingRequests.clear();
        drawables.clear();
        super.dismiss();
    }

    public void onClick(View v) {
        // Without an "action", a tap only dismisses the dialog.
        String action = JsonApi.getJsonString(data, "action");
        if (action != null) {
            JSONArray icons = JsonApi.getJsonArray(data, "icons");
            // The tag is the icon index set when the button was last bound.
            int tag = (Integer) v.getTag();
            String picUrl = JsonApi.getJsonString(icons, tag);
            // A content URL from the cache replaces the raw icon entry when one resolves.
            String contentUrl = AppContext.getWebCache().contentUriFromPapayaUri(picUrl, webView.getPapayaURL(), null);
            if (contentUrl != null) {
                picUrl = contentUrl;
            }
            webView.callJS(StringUtils.format("%s(%d, '%s')", action, tag, picUrl == null ? null : JsonApi.escapeJS(picUrl)));
        }
        dismiss();
    }

    final class PictureAdapter extends BaseAdapter {
        private Context context;

        public PictureAdapter(Context context) {
            this.context = context;
        }

        public final int getCount() {
            return drawables.size();
        }

        public final Object getItem(int position) {
            return position;
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            View rtv = null;
            Drawable value = drawables.get(position);
            // A spinner shows only while a slot has no drawable and still has a pending request.
            if (value == null && pendingRequests.get(position) != null) {
                ProgressBar pbar = null;
                // A recycled view is reused only if it is the same kind of view this slot needs.
                if (convertView == null || !(convertView instanceof ProgressBar)) {
                    pbar = new ProgressBar(context);
                    pbar.setLayoutParams(new GridView.LayoutParams(itemWidth, itemHeight));
                } else {
                    pbar = (ProgressBar) convertView;
                }
                rtv = pbar;
            } else {
                ImageButton ib = null;
                if (convertView == null || !(convertView instanceof ImageButton)) {
                    ib = new ImageButton(context);
                    ib.setLayoutParams(new GridView.LayoutParams(itemWidth, itemHeight));
                    ib.setAdjustViewBounds(false);
                    ib.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The listener is attached once, when the button is created.
                    ib.setOnClickListener(WebPicturesDialog.this);
                } else {
                    ib = (ImageButton) convertView;
                }
                // Set on every bind, so a recycled button reports the icon it now shows.
                ib.setTag(position);
                // After a failed fetch the drawable is null, which clears a recycled button.
                ib.setImageDrawable(value);
                rtv = ib;
            }
            return rtv;
        }
    }
}
