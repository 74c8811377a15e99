/*
 * Shows a scrollable menu whose rows come from a JSON context and reports taps to a web view.
 * refreshWithCtx stores the context, reads the row height, font size and items array, then tells
 * the inner adapter to rebuild the rows. The adapter reads that same items array through the
 * enclosing instance. A tap runs the row's own "action" script if it has one, otherwise it calls
 * menutapped with the menu name and row index. No script runs until setWebView supplies a web
 * view.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.core.JsonApi;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebMenuView extends ListView {
    public WebMenuView(Context context, String name, AbsoluteLayout.LayoutParams lp) {
        super(context, null, android.R.attr.listViewStyle);
        final WebMenuView webMenu = this;

        setClickable(true);
        // A cache color hint of 0 makes the list draw its rows over the background behind it
        // instead of a solid cache colour.
        setCacheColorHint(0);
        adapter = new MenuAdapter();
        this.name = name;
        setAdapter(adapter);
        // Kept so refreshWithCtx can restore these bounds after pack has shrunk the height.
        layoutParams = lp;
        setLayoutParams(lp);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (webMenu.webView != null) {
                    // A row without an "action" falls back to the generic menutapped call. The
                    // name is escaped there so it fits inside a single-quoted JS string.
                    String action = JsonApi.getJsonString(JsonApi.getJsonObject(items, position), "action");
                    if (action == null) {
                        webMenu.webView.callJS(StringUtils.format("menutapped('%s', '%d')", JsonApi.escapeJS(webMenu.name), position));
                    } else {
                        webMenu.webView.callJS(action);
                    }
                }
                // The tapped row is selected whether or not a script ran.
                setSelection(position);
            }
        });
    }

    private AbsoluteLayout.LayoutParams layoutParams;
    private PapayaWebView webView;
    private String name;
    private JSONObject data;
    private JSONArray items;
    private MenuAdapter adapter;
    private int rowHeight;
    private int fontSize;

    public String getName() {
        return name;
    }

    public PapayaWebView getWebView() {
        return webView;
    }

    /**
     * Shrinks the height to fit the rows but never grows it. With 5 rows, rowHeight 24 and a
     * divider of 1, the target is (24+1)*5 = 125, so a height of 200 becomes 125 and a height of
     * 100 stays 100. Width and position are kept.
     */
    public void pack() {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
        int h = (rowHeight + getDividerHeight()) * adapter.getCount();
        if (lp.height > h) {
            setLayoutParams(new AbsoluteLayout.LayoutParams(lp.width, h, lp.x, lp.y));
        }
    }

    public void refreshWithCtx(JSONObject ctx) {
        data = ctx;
        // Restoring the constructor's params undoes any earlier pack, so the old height does not
        // cap a longer item list.
        setLayoutParams(layoutParams);
        rowHeight = JsonApi.getJsonInt(data, "rowHeight", 24);
        fontSize = JsonApi.getJsonInt(data, "fontSize");
        items = JsonApi.getJsonArray(data, "items");
        // Notifying before the selection scan lets setSelection index the new rows.
        adapter.notifyDataSetChanged();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                int selected = JsonApi.getJsonInt(JsonApi.getJsonObject(items, i), "selected", 0);
                // When several items are marked selected, the last one wins, because each later
                // setSelection replaces the earlier one.
                if (selected != 0) {
                    setSelection(i);
                }
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWebView(PapayaWebView webView) {
        this.webView = webView;
    }

    /**
     * Supplies one row per element of items, and none while items is null.
     */
    final class MenuAdapter extends BaseAdapter {
        private WebMenuView owner = WebMenuView.this;

        private MenuAdapter() {
        }

        public final int getCount() {
            return this.owner.items != null ? this.owner.items.length() : 0;
        }

        public final Object getItem(int position) {
            return JsonApi.getJsonObject(this.owner.items, position);
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                textView = new TextView(parent.getContext());
                // The row height is applied only when a row is created; a reused row keeps the
                // height it was made with.
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.owner.rowHeight));
                textView.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                textView = (TextView) convertView;
            }
            textView.setText(JsonApi.getJsonString(JsonApi.getJsonObject(this.owner.items, position), "text"));
            // Colour and size are set on every bind, so a new fontSize also reaches recycled rows.
            textView.setTextColor(Color.BLACK);
            textView.setTextSize((float) this.owner.fontSize);
            return textView;
        }
    }
}
