/*
 * Builds a horizontally scrolling bar of avatar item buttons and reports taps to a web page
 * through JavaScript. refreshWithCtx resets everything and fetches an item list from the context's
 * items_url. connectionFinished then parses it, places one button per item and fetches each
 * missing image. A tap moves a selection ring and collects the item's sub-resource URIs. It calls
 * avatarbartapped at once, or again after every missing sub-resource has downloaded. items,
 * itemButtons and imageRequests are parallel lists kept in step by index, and one listener method
 * serves the item list, the images and the sub-resources, telling them apart by which list holds
 * the request.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.core.ActivityCallback;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.CachedFile;
import com.jalvedex.core.ConnectionRequest;
import com.jalvedex.core.ImageUtils;
import com.jalvedex.core.JsonApi;
import com.jalvedex.core.Logger;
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

public class AvatarBar extends RelativeLayout implements View.OnClickListener, UrlConnection.UrlConnectionListener, ActivityCallback {
    /**
     * Parsed items; position i matches button i and image request slot i.
     */
    private ArrayList<AvatarItem> items = new ArrayList<AvatarItem>();

    private ArrayList<ImageButton> itemButtons = new ArrayList<ImageButton>();

    /**
     * One slot per item; null means no download is outstanding for that item's image, which
     * onClick requires before handling a tap.
     */
    private ArrayList<ConnectionRequest> imageRequests = new ArrayList<ConnectionRequest>();

    /**
     * Sub-resource downloads for the most recently tapped item only; earlier ones are cancelled by
     * clearImageRequests.
     */
    private ArrayList<ConnectionRequest> pendingRequests = new ArrayList<ConnectionRequest>();

    private ConnectionRequest itemsRequest;

    private URL baseUrl;

    /**
     * Raw items_url value from the context; baseUrl holds its resolved form.
     */
    private String itemsUrl;

    private JSONObject itemsJson;

    private int selectedIndex;

    private ProgressBar progressBar;

    private TextView statusText;

    private ImageView selectedImage;

    private HorizontalScrollView scrollView;

    private PPYAbsoluteLayout absoluteLayout;

    private PapayaWebView webView;

    /**
     * Item index whose sub-resources are downloading, or -1 when no tap is waiting.
     */
    private int pendingIndex;

    /**
     * Read from the item list JSON and passed unchanged as the second avatarbartapped argument; -1
     * until a list loads.
     */
    private int flag;

    public AvatarBar(Context context) {
        super(context);
        setBackgroundColor(UiUtils.color(0x878581));
        setupViews(context);
    }

    private void clearImageRequests() {
        WebCache wc = AppContext.getWebCache();
        // Each request's delegate is cleared before it is removed from the cache queue, so the bar
        // is no longer its listener.
        for (int i = 0; i < pendingRequests.size(); i++) {
            ConnectionRequest req = pendingRequests.get(i);
            if (null != req) {
                req.setDelegate(null);
                wc.removeRequest(req);
            }
        }
        pendingRequests.clear();
        // Resetting to -1 stops connectionFinished from issuing a late avatarbartapped call for an
        // abandoned tap.
        pendingIndex = -1;
    }

    public void clearResources() {
        WebCache wc = AppContext.getWebCache();
        // Only item buttons are removed; the selection ring lives in the same layout but is not in
        // itemButtons, so it survives resets.
        for (int i = 0; i < itemButtons.size(); i++) {
            ImageButton ib = itemButtons.get(i);
            UiUtils.removeFromSuperView(ib);
        }
        itemButtons.clear();

        for (int i = 0; i < imageRequests.size(); i++) {
            ConnectionRequest req = imageRequests.get(i);
            if (null != req) {
                req.setDelegate(null);
                wc.removeRequest(req);
            }
        }
        imageRequests.clear();

        clearImageRequests();

        items.clear();

        if (null != itemsRequest) {
            itemsRequest.setDelegate(null);
            wc.removeRequest(itemsRequest);
            itemsRequest = null;
        }
        itemsJson = null;

        // Returns to the first item, since the new list starts from x = 3 again.
        scrollView.scrollTo(0, 0);
    }

    // - UrlConnectionListener, used for items list and images
    @Override
    public void connectionFailed(UrlConnection connection, int errorCode) {
        ConnectionRequest request = connection.getRequest();
        Logger.w("failed to finish %s", request);

        // The request is compared by identity against each group in turn: the item list, then
        // image slots, then sub-resources.
        if (request == itemsRequest) {
            itemsRequest = null;
            progressBar.setVisibility(View.GONE);
            statusText.setText(ResourceIds.stringID("avatarbar_items_load_fail"));
            statusText.setVisibility(View.VISIBLE);
        } else if (imageRequests.contains(request)) {
            int index = imageRequests.indexOf(request);
            // Nulling the slot instead of removing it keeps indexes aligned with itemButtons.
            imageRequests.set(index, null);
        } else if (pendingRequests.contains(request)) {
            pendingRequests.remove(request);
        }
    }

    @Override
    public void connectionFinished(UrlConnection connection) {
        ConnectionRequest request = connection.getRequest();
        if (request == itemsRequest) {
            progressBar.setVisibility(View.GONE);
            // The response bytes are decoded as UTF-8 text and then parsed as a JSON object.
            itemsJson = JsonApi.parseJsonObject(ImageUtils.decodeData(connection.getData(), "UTF-8"));
            if (itemsJson.length() > 0) {
                JSONArray itemsArray = JsonApi.getJsonArray(itemsJson, "items");
                flag = JsonApi.getJsonInt(itemsJson, "flag");
                if (null != itemsArray) {
                    int arrayLength = itemsArray.length();
                    // Items arrive as one flat array, seven values per item: id, uri, subUris,
                    // kind, x, y, flags. For example, a 14-value array yields two items, read from
                    // i = 0 and i = 7.
                    for (int i = 0; i < arrayLength; i += 7) {
                        AvatarItem item = new AvatarItem();
                        item.id = JsonApi.getJsonInt(itemsArray, i);
                        item.uri = JsonApi.getJsonString(itemsArray, i + 1);
                        item.subUris = JsonApi.getJsonString(itemsArray, i + 2);
                        item.kind = JsonApi.getJsonInt(itemsArray, i + 3);
                        item.x = JsonApi.getJsonInt(itemsArray, i + 4);
                        item.y = JsonApi.getJsonInt(itemsArray, i + 5);
                        item.flags = JsonApi.getJsonInt(itemsArray, i + 6);

                        items.add(item);
                    }
                }
            }

            if (items.isEmpty()) {
                statusText.setText(ResourceIds.stringID("avatarbar_empty"));
                statusText.setVisibility(View.VISIBLE);
            } else {
                WebCache wc = AppContext.getWebCache();
                Resources r = getContext().getResources();
                for (int i = 0; i < items.size(); i++) {
                    AvatarItem item = items.get(i);

                    ImageButton ib = new ImageButton(getContext());
                    ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ib.setBackgroundDrawable(null);
                    ib.setPadding(0, 0, 0, 0);

                    ConnectionRequest imageRequest = new ConnectionRequest();
                    imageRequest.setDelegate(this);
                    // the delegate must be set BEFORE the cache lookup, which may fill in the request
                    CachedFile imageFD = wc.fdFromPapayaUri(item.uri, baseUrl, imageRequest);
                    if (null != imageFD) {
                        ib.setImageDrawable(UiUtils.drawableFromFD(imageFD));
                        ib.setEnabled(true);
                    } else {
                        ib.setImageDrawable(r.getDrawable(ResourceIds.drawableID("avatar_item_default")));
                        ib.setEnabled(false);
                    }
                    // A URL on the request means the image needs downloading; it is saved to the
                    // cache file for that URL. A null slot is still added so indexes stay aligned.
                    if (null != imageRequest.getUrl()) {
                        imageRequest.setSaveFile(wc.cachedFile(imageRequest.getUrl().toString(), false));
                        imageRequests.add(imageRequest);
                    } else {
                        imageRequests.add(null);
                    }

                    // Buttons are 54 wide, placed 58 apart with a 3 margin: item i sits at x = i *
                    // 58 + 3, y = 3, so the third item (i = 2) starts at x = 119.
                    ib.setLayoutParams(UiUtils.rawPPYAbsoluteLayoutParams(getContext(), 54, 54, i * 58 + 3, 3));
                    ib.setOnClickListener(this);
                    absoluteLayout.addView(ib);
                    itemButtons.add(ib);
                }
                // The whole slot list is queued in one call after all buttons exist, so a finished
                // image can always find its button by index.
                wc.insertRequests(imageRequests);
            }
        } else if (imageRequests.contains(request)) {
            int index = imageRequests.indexOf(request);
            // Clearing the slot marks the image as loaded, which lets onClick accept taps on this
            // button.
            imageRequests.set(index, null);
            ImageButton ib = itemButtons.get(index);

            ByteArrayInputStream is = new ByteArrayInputStream(connection.getData());
            try {
                ib.setImageDrawable(Drawable.createFromStream(is, "icon"));
            } finally {
                ImageUtils.close(is);
            }
            ib.setEnabled(true);
        } else {
            pendingRequests.remove(request);
            // Waits for the last outstanding sub-resource; a null request is passed now, on the
            // basis that the files have arrived and the URIs can be resolved without queuing
            // anything.
            if (pendingIndex >= 0 && pendingRequests.isEmpty()) {
                WebCache wc = AppContext.getWebCache();
                AvatarItem item = items.get(pendingIndex);
                ArrayList<String> subUris = new ArrayList<String>();
                String[] subUriStrings = item.subUris.split("~");
                for (String papayaUri : subUriStrings) {
                    String contentUri = wc.contentUriFromPapayaUri(papayaUri, baseUrl, null);
                    if (null != contentUri) {
                        subUris.add(contentUri);
                    } else {
                        Logger.w("should not be null here");
                    }
                }

                String uri = wc.contentUriFromPapayaUri(item.uri, baseUrl, null);
                if (null == uri) {
                    // Falls back to a relative URI when no content URI exists for the main item.
                    uri = wc.relativeUriFromPapayaUri(item.uri);
                }

                String urisS = StringUtils.concatStrings("~", subUris.toArray(new String[subUris.size()]));
                if (null != webView) {
                    // Arguments: 1 if the tapped item is still the selected one, else 0; flag; id;
                    // the "~"-joined sub URIs; uri; kind; x; y; flags. This second call completes
                    // the earlier one that onClick sent with an empty sub URI list.
                    webView.callJS(StringUtils.format("avatarbartapped(%d, %d, %d, '%s', '%s', %d, %d, %d, %d)",
                            (pendingIndex == selectedIndex) ? 1 : 0, flag, item.id, urisS, uri, item.kind, item.x,
                            item.y, item.flags));
                }
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public PapayaWebView getWebView() {
        return webView;
    }

    @Override
    public void onClick(View v) {
        int index = itemButtons.indexOf((View) v);
        ConnectionRequest request = imageRequests.get(index);
        if (null != request) {
            // A tap is ignored while the button's image is still downloading.
            Logger.w("request is not null %d", index);
        } else {
            ImageButton ib = (ImageButton) v;
            PPYAbsoluteLayout.LayoutParams selLP = (PPYAbsoluteLayout.LayoutParams) selectedImage.getLayoutParams();
            PPYAbsoluteLayout.LayoutParams lp = (PPYAbsoluteLayout.LayoutParams) ib.getLayoutParams();
            // Centers within 1 unit mean the ring already sits on this button, so a repeat tap
            // toggles it on or off; a tap elsewhere moves the ring and shows it.
            if (Math.abs(selLP.centerX() - lp.centerX()) < 1) {
                if (selectedImage.getVisibility() == View.VISIBLE) {
                    selectedImage.setVisibility(View.INVISIBLE);
                } else {
                    selectedImage.setVisibility(View.VISIBLE);
                }
            } else {
                selLP.setCenter(lp.getCenter());
                selectedImage.setVisibility(View.VISIBLE);
                selectedImage.setLayoutParams(selLP);
            }

            // Deselecting by a repeat tap sets -1, so the first avatarbartapped argument becomes
            // 0.
            selectedIndex = (selectedImage.getVisibility() == View.VISIBLE) ? index : -1;

            // Cancels the sub-resource downloads left over from any previous tap before new ones
            // are queued.
            clearImageRequests();

            WebCache wc = AppContext.getWebCache();
            ArrayList<String> strList = new ArrayList<String>();
            AvatarItem item = items.get(index);
            // An item without sub URIs only updates the selection; the page is not notified.
            if (item.subUris != null) {
                String[] subUris = item.subUris.split("~");
                for (String papayaUri : subUris) {
                    ConnectionRequest subReq = new ConnectionRequest();
                    subReq.setDelegate(this);

                    // Each "~"-separated sub URI either resolves to a local content URI or yields
                    // a request with a URL to download. URIs that give neither are dropped.
                    String contentUri = wc.contentUriFromPapayaUri(papayaUri, baseUrl, subReq);
                    if (null != contentUri) {
                        strList.add(contentUri);
                    } else if (null != subReq.getUrl()) {
                        pendingRequests.add(subReq);
                    }
                }

                String uri = wc.contentUriFromPapayaUri(item.uri, baseUrl, null);
                if (null == uri) {
                    uri = wc.relativeUriFromPapayaUri(item.uri);
                }

                if (pendingRequests.isEmpty()) {
                    // use existing one
                    String strBranchs = StringUtils.concatStrings("~", strList.toArray(new String[strList.size()]));

                    if (null != webView) {
                        webView.callJS(StringUtils.format("avatarbartapped(%d, %d, %d, '%s', '%s', %d, %d, %d, %d)",
                                (index == selectedIndex) ? 1 : 0, flag, item.id, strBranchs, uri, item.kind, item.x,
                                item.y, item.flags));
                    }
                } else {
                    // make requests
                    wc.insertRequests(pendingRequests);
                    // Remembered so connectionFinished can rebuild the call for this item once
                    // every download has arrived.
                    pendingIndex = index;
                    if (null != webView) {
                        // An early call with an empty sub URI list, so the page reacts to the tap
                        // straight away.
                        webView.callJS(StringUtils.format("avatarbartapped(%d, %d, %d, '', '%s', %d, %d, %d, %d)",
                                (index == selectedIndex) ? 1 : 0, flag, item.id, uri, item.kind, item.x, item.y,
                                item.flags));
                    }
                }
            }
        }
    }

    public void refreshWithCtx(JSONObject ctx, URL baseUrl) {
        // Set first so clearResources runs against a known state; it is replaced below by the
        // resolved items URL, against which item image URIs are later resolved.
        this.baseUrl = baseUrl;

        selectedImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        statusText.setText(ResourceIds.stringID("avatarbar_empty"));

        selectedIndex = -1;
        flag = -1;
        // Cancels every outstanding request and removes all buttons before the new list is
        // requested.
        clearResources();

        itemsUrl = JsonApi.getJsonString(ctx, "items_url");
        // With no items_url the bar shows the "empty" text. If the URL cannot be resolved, nothing
        // at all is shown.
        if (itemsUrl != null) {
            WebCache wc = AppContext.getWebCache();

            this.baseUrl = JsonApi.createURL(itemsUrl, baseUrl);
            if (null != this.baseUrl) {
                itemsRequest = new ConnectionRequest(this.baseUrl, false);
                itemsRequest.setConnectionType(1);
                itemsRequest.setDelegate(this);
                wc.insertRequest(itemsRequest);
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    public void scrollToItem(int index, boolean animated) {
        // Scrolls so the button's left edge is at the start of the view; index must be a valid
        // button position, or the list lookup throws.
        PPYAbsoluteLayout.LayoutParams lp = (PPYAbsoluteLayout.LayoutParams) itemButtons.get(index).getLayoutParams();
        if (!animated) {
            scrollView.scrollTo(lp.x, 0);
        } else {
            scrollView.smoothScrollTo(lp.x, 0);
        }
    }

    public void selectButton(int index, boolean animated) {
        // Non-animated calls only deselect, and only when index is already selected. Animated
        // calls only select a different index, moving the ring there and scrolling to it. The
        // other two cases change nothing.
        if (selectedIndex == index) {
            if (!animated) {
                selectedIndex = -1;
                selectedImage.setVisibility(View.GONE);
            }
        } else {
            if (animated) {
                ImageButton button = itemButtons.get(index);
                PPYAbsoluteLayout.setCenter(selectedImage, PPYAbsoluteLayout.getCenter(button.getLayoutParams()));
                selectedImage.setVisibility(View.VISIBLE);

                selectedIndex = index;
                scrollToItem(index, true);
            }
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setWebView(PapayaWebView webView) {
        this.webView = webView;
    }

    public void setupViews(Context context) {
        Resources r = context.getResources();

        // Children are added in order, so the progress bar and status text draw above the
        // scrolling items.
        scrollView = new HorizontalScrollView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(lp);
        scrollView.setHorizontalScrollBarEnabled(true);
        scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        this.addView(scrollView);

        progressBar = new ProgressBar(context);
        lp = new LayoutParams(UiUtils.rp(50), LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        progressBar.setLayoutParams(lp);
        progressBar.setIndeterminate(true);
        this.addView(progressBar);
        progressBar.setVisibility(GONE);

        statusText = new TextView(context);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        statusText.setLayoutParams(lp);
        statusText.setGravity(Gravity.CENTER);
        statusText.setText(ResourceIds.stringID("avatarbar_empty"));
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        statusText.setVisibility(View.GONE);
        this.addView(statusText);

        absoluteLayout = new PPYAbsoluteLayout(context);
        // WRAP_CONTENT width lets the absolute layout grow with the buttons, which is what makes
        // the bar scroll.
        scrollView.addView(absoluteLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        selectedImage = new ImageView(context);
        selectedImage.setImageDrawable(r.getDrawable(ResourceIds.drawableID("avatar_selected")));
        // The ring is 60 square and is added before any button, so a 54 button centered on it
        // draws on top with the ring's edge showing around it.
        selectedImage.setLayoutParams(new PPYAbsoluteLayout.LayoutParams(UiUtils.rp(60), UiUtils.rp(60), 0, 0));
        absoluteLayout.addView(selectedImage);
    }

    /**
     * One parsed item; subUris holds "~"-separated sub-resource URIs, and the other fields are
     * passed to avatarbartapped unchanged.
     */
    public static final class AvatarItem {
        public int id;
        String uri;
        String subUris;
        int kind;
        int flags;
        int x;
        int y;
    }
}
