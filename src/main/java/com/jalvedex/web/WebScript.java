/*
 * Each bridge method either posts a Runnable with runInHandlerThread and returns at once, or
 * blocks on callInHandlerThread and returns that value or the fallback it passes. Most UI tasks
 * first resolve the owner activity through owner() and return quietly when there is none. Dialogs
 * go through showDialog and overlay widgets through placeWidget; both end up in the registry, and
 * discard takes them out again. The webView, registry and requestJson fields are shared by all
 * tasks; close() nulls webView, so tasks posted earlier find nothing to act on.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AbsoluteLayout;

import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.JsonApi;
import com.jalvedex.core.Logger;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.PhotoCapture;
import com.jalvedex.core.PhotoSaver;
import com.jalvedex.core.PicasaUploader;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.ViewRegistry;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.view.AvatarBar;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.HorizontalBar;
import com.jalvedex.view.TabBar;
import com.jalvedex.view.TabBarContentView;
import com.jalvedex.view.WebAlertDialog;
import com.jalvedex.view.WebAlertDialogWrapper;
import com.jalvedex.view.WebDatePickerDialogWrapper;
import com.jalvedex.view.WebDialog;
import com.jalvedex.view.WebListDialogWrapper;
import com.jalvedex.view.WebMenuView;
import com.jalvedex.view.WebMixedInputDialog;
import com.jalvedex.view.WebMultipleInputView;
import com.jalvedex.view.WebPicturesDialog;
import com.jalvedex.view.WebSelectorDialog;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page's window.Papaya. Page calls arrive on the WebView's bridge thread and are handed to the
 * main thread. Widgets and dialogs the page opens are kept in the registry by (type, uiid), so they
 * follow the web view's visibility and go away with it; removeView(type, uiid) takes one away.
 * Types: 1 alert, 2 selector, 3 menu, 4 loading masks, 5 horizontal bar, 6 avatar bar, 7 tab bar,
 * 8 list, 9 date picker, 10 mixed input, 11 multiple input, 12 pictures, 13 web dialog.
 */
public class WebScript implements HorizontalBar.Delegate {
    /**
     * Nulled by close(); tasks that may run after that copy it to a local and check it for null
     * before use.
     */
    private PapayaWebView webView;
    /**
     * Holds both overlay Views and Dialogs under (type, uiid), so discard must handle either kind.
     */
    private ViewRegistry registry = new ViewRegistry();
    /**
     * Handed to the page unchanged by requestJson_(); may be null until set and after either
     * reset.
     */
    private String requestJson;

    public WebScript(PapayaWebView webView) {
        this.webView = webView;
    }

    /**
     * After this, owner() returns null, so every UI task still queued ends without doing anything.
     */
    public void close() {
        registry.clear();
        webView = null;
        requestJson = null;
    }

    /**
     * Unlike close(), the web view stays attached, so the page can go on calling the bridge.
     */
    public void clearSessionState() {
        registry.clear();
        requestJson = null;
    }

    public void setRequestJson(String json) {
        requestJson = json;
    }

    /**
     * placeWidget copies visibility only when a widget is added; this call keeps all registered
     * views in step afterwards.
     */
    public void updateViewsVisibility(int visibility) {
        registry.updateViewsVisibility(visibility);
    }

    /**
     * Answered on the bridge thread itself, without posting, since it only reads a field.
     */
    @JavascriptInterface
    public String requestJson_() {
        return requestJson;
    }

    /**
     * Only the controller's top web view may set the activity title, so a page lying under a
     * dialog page cannot rename the activity; an empty title falls back to the view's default
     * title.
     */
    @JavascriptInterface
    public void updateTitle_(final String title) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                PapayaWebView view = webView;
                WebViewController controller = view != null ? view.getController() : null;
                if (controller != null && controller.getTopWebView() == view && controller.getOwnerActivity() != null) {
                    controller.getOwnerActivity().setTitle(StringUtils.isEmpty(title) ? view.getDefaultTitle() : title);
                }
            }
        });
    }

    @JavascriptInterface
    public void showTapjoyOffers() {
        UiUtils.runInHandlerThread(new ShowTapjoyOffersRunnable());
    }

    /**
     * Blocks the bridge thread until IsFriendTask answers; 0 is the fallback passed to
     * callInHandlerThread.
     */
    @JavascriptInterface
    public int isFriend_(int uid) {
        return UiUtils.callInHandlerThread(new IsFriendTask(uid), Integer.valueOf(0)).intValue();
    }

    @JavascriptInterface
    public String listFriends_() {
        // The "[]" fallback matches what FriendListCallable returns for no friends, so the page
        // cannot tell a failed call from an empty list.
        return UiUtils.callInHandlerThread(new FriendListCallable(), "[]");
    }

    @JavascriptInterface
    public void ga_track_page(String pageName) {
        // Fire-and-forget analytics; nothing comes back to the page.
        UiUtils.runInHandlerThread(new TrackPageTask(pageName));
    }

    @JavascriptInterface
    public void ga_track_event(String category, String action, String label, int value) {
        UiUtils.runInHandlerThread(new TrackEventTask(category, action, label, value));
    }

    @JavascriptInterface
    public void addIMAccount(int type, String name, String password) {
        UiUtils.runInHandlerThread(new AddImAccountRunnable(type, name, password));
    }

    @JavascriptInterface
    public void launchApp(String appName) {
        UiUtils.runInHandlerThread(new LaunchAppRunnable(appName));
    }

    @JavascriptInterface
    public void finishLogin() {
        UiUtils.runInHandlerThread(new FinishLoginRunnable());
    }

    @JavascriptInterface
    public void tryLogin() {
        UiUtils.runInHandlerThread(new TryLoginRunnable());
    }

    @JavascriptInterface
    public void startGame() {
        UiUtils.runInHandlerThread(new StartGameRunnable());
    }

    /**
     * Buys a pack through in-app billing, the default item when productId is empty; this page's
     * controller hears transactionFinished / transactionFailed.
     */
    @JavascriptInterface
    public void purchase(final String productId) {
        // The controller receives the billing result, so a page without an owner activity or a
        // controller cannot buy anything.
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                WebViewController controller = owner != null ? webView.getController() : null;
                if (controller == null) {
                    return;
                }
                // An empty or null productId takes the overload with no product id.
                if (StringUtils.isEmpty(productId)) {
                    PPYBillingManager.getBilling().purchase(owner, controller);
                } else {
                    PPYBillingManager.getBilling().purchase(owner, controller, productId);
                }
            }
        });
    }

    /** A plain message whose only button closes it. */
    @JavascriptInterface
    public void showMessage(final String title, final String text) {
        // This dialog is never put in the registry, so removeView and the registry's visibility
        // updates do not reach it.
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                if (owner != null) {
                    new CustomDialog.Builder(owner).setTitle(title).setMessage(text)
                            .setPositiveButton(AppFacade.getString("alert_button_ok"), new NoOpClickListener()).show();
                }
            }
        });
    }

    /** {title,text,icon,buttons:[{text,action}]} */
    @JavascriptInterface
    public void showAlert(final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                if (owner != null) {
                    // The wrapper gets the web view so its buttons' actions can reach the page.
                    WebAlertDialogWrapper wrapper = new WebAlertDialogWrapper(new CustomDialog(owner), parse(json));
                    wrapper.setWebView(webView);
                    // The key is (1, ""), so a new plain alert replaces any earlier one opened by
                    // showAlert, while alerts opened by showAlertView keep their own keys.
                    showDialog(1, "", wrapper.getAlert());
                }
            }
        });
    }

    /** {title,text,icon,action,buttons:[{text,action}]}; taps call onAlertViewButtonTapped(viewId, idx). */
    @JavascriptInterface
    public void showAlertView(final String viewId, final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                if (owner != null) {
                    WebAlertDialog dialog = new WebAlertDialog(owner);
                    dialog.setWebView(webView);
                    dialog.setViewId(viewId);
                    dialog.refreshWithCtx(parse(json));
                    // Keyed by viewId, so the page can replace or remove this alert by the same
                    // id; an alert with viewId "" shares its key with showAlert.
                    showDialog(1, viewId, dialog);
                }
            }
        });
    }

    /** {title,action,options:[{text,icon,type,value,selected}]} */
    @JavascriptInterface
    public void showSelector(final String viewId, final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                if (owner != null) {
                    WebSelectorDialog dialog = new WebSelectorDialog(owner);
                    dialog.setWebView(webView);
                    dialog.setViewId(viewId);
                    dialog.refreshWithCtx(parse(json));
                    // Keyed (2, viewId); a second selector with the same viewId dismisses the
                    // first.
                    showDialog(2, viewId, dialog);
                }
            }
        });
    }

    /** {title,options,valueid,textid,action} */
    @JavascriptInterface
    public void showList(final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                if (owner != null) {
                    // Key (8, ""): at most one list dialog is open at a time.
                    showDialog(8, "", new WebListDialogWrapper(new CustomDialog(owner), webView, parse(json)).getDialog());
                }
            }
        });
    }

    /** {initYear,initMonth,initDay,title,action,year,month,day,datetext} */
    @JavascriptInterface
    public void showDatePicker(final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (owner() != null) {
                    // Only the owner check uses the activity; the wrapper itself is built from the
                    // web view and the parsed ctx.
                    showDialog(9, "", new WebDatePickerDialogWrapper(webView, parse(json)).getDialog());
                }
            }
        });
    }

    /** The text fields and photos go to the ctx "callback" with elementName. */
    @JavascriptInterface
    public void showMixedInput(final String elementName, final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                if (owner != null) {
                    WebMixedInputDialog dialog = new WebMixedInputDialog(owner, elementName, webView);
                    dialog.refreshWithCtx(parse(json));
                    // Key (10, ""), so opening another mixed input dismisses the one already
                    // shown.
                    showDialog(10, "", dialog);
                }
            }
        });
    }

    /** {initValue,actionbtn,attach,lcid,action,title,id,callback} */
    @JavascriptInterface
    public void showMultipleInput(final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                if (owner != null) {
                    WebMultipleInputView dialog = new WebMultipleInputView(owner);
                    dialog.setWebView(webView);
                    dialog.configureWithJson(parse(json));
                    // This view is configured through configureWithJson rather than
                    // refreshWithCtx.
                    showDialog(11, "", dialog);
                }
            }
        });
    }

    /** {width,height,icons:[uri],action} */
    @JavascriptInterface
    public void showPictures(final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                if (owner != null) {
                    // The raw json string is passed on here, not the parsed ctx.
                    showDialog(12, "", new WebPicturesDialog(owner, webView, json));
                }
            }
        });
    }

    /** A page in a dialog over this one. */
    @JavascriptInterface
    public void openDialog(final String url) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                if (owner != null) {
                    WebDialog dialog = new WebDialog(owner);
                    // The dialog's own controller loads the url before the dialog is shown.
                    dialog.getController().openUrl(url);
                    showDialog(13, "", dialog);
                }
            }
        });
    }

    /** {x,y,width,height,rowHeight,fontSize,items:[{text,action,selected}]}; taps call menutapped(name, pos). */
    @JavascriptInterface
    public void showMenu(final String name, final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                // An existing menu under this name is reused and updated in place; only a missing
                // one is created.
                JSONObject ctx = parse(json);
                Object old = registry.findView(3, name);
                // Anything registered under (3, name) that is not a WebMenuView counts as no menu.
                WebMenuView menu = old instanceof WebMenuView ? (WebMenuView) old : null;
                if (menu == null) {
                    // Layout comes from ctx only here, at creation, so a later call for the same
                    // name with new x, y, width or height leaves the menu where it was.
                    menu = new WebMenuView(AppFacade.getApplicationContext(), name, layoutParams(ctx));
                    // Without a controller the new menu is dropped and never registered.
                    if (!placeWidget(3, name, menu)) {
                        return;
                    }
                }
                // The web view and ctx are applied again on every call, and pack() runs last,
                // after the items are in.
                menu.setWebView(webView);
                menu.refreshWithCtx(ctx);
                menu.pack();
            }
        });
    }

    /** {x,y,width,height,tabs:[{text,active,action}]}; taps call the tab's action or horizontalbartapped(uiid, idx). */
    @JavascriptInterface
    public void showHorizontalBar(final String uiid, final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                JSONObject ctx = parse(json);
                // Same reuse rule as showMenu: an existing bar keeps its first layout and only
                // gets the new ctx.
                Object old = registry.findView(5, uiid);
                HorizontalBar bar = old instanceof HorizontalBar ? (HorizontalBar) old : null;
                if (bar == null) {
                    bar = new HorizontalBar(AppFacade.getApplicationContext(), layoutParams(ctx));
                    if (!placeWidget(5, uiid, bar)) {
                        return;
                    }
                }
                bar.setViewId(uiid);
                // Taps come back to barButtonClicked on this object.
                bar.setDelegate(WebScript.this);
                bar.refreshWithCtx(ctx);
            }
        });
    }

    /**
     * Marks the tapped button active first, then runs the button's own action string as script, or
     * else calls horizontalbartapped with the escaped bar id, e.g. bar "top", index 2 and no
     * action give horizontalbartapped('top', 2).
     */
    @Override
    public void barButtonClicked(HorizontalBar bar, int idx, JSONObject buttonJson) {
        bar.setActiveButton(idx);
        PapayaWebView view = webView;
        if (view != null) {
            String action = JsonApi.getJsonString(buttonJson, "action");
            if (StringUtils.isEmpty(action)) {
                view.noWarnCallJS("horizontalbartapped", StringUtils.format("horizontalbartapped('%s', %d)", JsonApi.escapeJS(bar.getViewId()), idx));
            } else {
                view.callJS(action);
            }
        }
    }

    /** {x,y,width,height,items_url}; taps call avatarbartapped(...). */
    @JavascriptInterface
    public void showAvatarBar(final String uiid, final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                JSONObject ctx = parse(json);
                // Same reuse rule as showMenu: layout params are set only on a newly created bar.
                Object old = registry.findView(6, uiid);
                AvatarBar bar = old instanceof AvatarBar ? (AvatarBar) old : null;
                if (bar == null) {
                    bar = new AvatarBar(AppFacade.getApplicationContext());
                    bar.setLayoutParams(layoutParams(ctx));
                    if (!placeWidget(6, uiid, bar)) {
                        return;
                    }
                }
                bar.setWebView(webView);
                // The page URL goes along with the ctx to the bar's refresh.
                bar.refreshWithCtx(ctx, webView.getPapayaURL());
            }
        });
    }

    /** {x,y,width,height,tabs:[{text,active}],action}; taps call action(idx) or tabbartapped(uiid, idx). */
    @JavascriptInterface
    public void showTabBar(final String uiid, final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                // Kept final because the tap listener below reads "action" from this same ctx on
                // each tap.
                final JSONObject ctx = parse(json);
                // Unlike menus and the other bars, a tab bar is always built fresh.
                TabBar bar = new TabBar(AppFacade.getApplicationContext());
                bar.setLayoutParams(layoutParams(ctx));
                // The old bar is discarded before placing, so it goes even when the new one cannot
                // be placed.
                discard(7, uiid);
                if (!placeWidget(7, uiid, bar)) {
                    return;
                }
                TabBarContentView tabs = bar.getTabsView();
                JSONArray items = JsonApi.getJsonArray(ctx, "tabs");
                // A missing "tabs" array leaves the bar with no tabs; each item with active 1 gets
                // the focus as it is added.
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = JsonApi.getJsonObject(items, i);
                    tabs.addTab(null, JsonApi.getJsonString(item, "text"));
                    if (JsonApi.getJsonInt(item, "active") == 1) {
                        tabs.setFocusedTab(i);
                    }
                }
                tabs.setOnTabSelectionListener(new TabBarContentView.OnTabSelectionListener() {
                    @Override
                    public void onTabSelected(TabBarContentView tabBar, int index) {
                        PapayaWebView view = webView;
                        String action = JsonApi.getJsonString(ctx, "action");
                        if (view == null) {
                            return;
                        } else if (StringUtils.isEmpty(action)) {
                            view.noWarnCallJS("tabbartapped", StringUtils.format("tabbartapped('%s', %d)", JsonApi.escapeJS(uiid), index));
                        } else {
                            view.callJS(StringUtils.format("%s(%d)", action, index));
                        }
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void removeView(final int type, final String uiid) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                // Works for any type listed on the class; dialogs are dismissed as well as
                // unregistered.
                discard(type, uiid);
            }
        });
    }

    /** {source (0 camera, 1 gallery),callback,id,width,height,format,quality}; calls callback(id, 1, path) or callback(id, 0, null). */
    @JavascriptInterface
    public void takePhoto(final String json) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                // PhotoCapture gets the parsed ctx, so a bad json string still yields an empty ctx
                // rather than null.
                if (webView != null) {
                    PhotoCapture.takePhoto(webView, parse(json));
                }
            }
        });
    }

    /** The new head photo goes to json_changehp, then changehp() runs. source 0 camera, 1 gallery. */
    @JavascriptInterface
    public void changeHeadPhoto(int source) {
        // Source 0 maps to request 1 (camera); any other value, e.g. 5, maps to 2 (gallery).
        startPhotoRequest(source == 0 ? 1 : 2);
    }

    /** The photo goes to json_uploadpic, then photouploaded(id) runs. source 0 camera, 1 gallery. */
    @JavascriptInterface
    public void uploadPhoto(int source) {
        // Source 0 maps to request 3 (camera); any other value maps to 4 (gallery).
        startPhotoRequest(source == 0 ? 3 : 4);
    }

    private void startPhotoRequest(final int requestCode) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                if (owner == null) {
                    return;
                } else if (requestCode == 1 || requestCode == 3) {
                    UiUtils.startCameraActivity(owner, requestCode);
                } else {
                    UiUtils.startGalleryActivity(owner, requestCode);
                }
            }
        });
    }

    /** The chosen country goes to action(countryCode, countryName). */
    @JavascriptInterface
    public void selectCountry(final String action) {
        // Request code 6; the page's action name travels as the "action" extra, which
        // CountryCodeActivity copies back into its result.
        startForResult(CountryCodeActivity.class, "action", action, 6);
    }

    /** An outside page; it may answer with a url to open or a script to run here. */
    @JavascriptInterface
    public void openExternalUrl(final String url) {
        // Request code 10, with the url as the "url" extra.
        startForResult(ExternalWebActivity.class, "url", url, 10);
    }

    private void startForResult(final Class<?> activityClass, final String key, final String value, final int requestCode) {
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity owner = owner();
                if (owner != null) {
                    // The result goes to the owner activity's onActivityResult, not to this
                    // object.
                    owner.startActivityForResult(new Intent(owner, activityClass).putExtra(key, value), requestCode);
                }
            }
        });
    }

    /** 1 saved, 0 downloading first, -1 nothing to save. */
    @JavascriptInterface
    public int savePhoto(final String uri, final String title) {
        // Blocks the bridge thread until the task answers; -1 both when the web view is gone and
        // as the callInHandlerThread fallback.
        return UiUtils.callInHandlerThread(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                PapayaWebView view = webView;
                // The page URL is passed along with the photo uri and title.
                return view == null ? -1 : new PhotoSaver(AppFacade.getApplicationContext()).saveToPictures(uri, view.getPapayaURL(), title);
            }
        }, Integer.valueOf(-1)).intValue();
    }

    /** As savePhoto, then hands the picture to the Picasa uploader. */
    @JavascriptInterface
    public int uploadToPicasa(final String uri, final String title) {
        return UiUtils.callInHandlerThread(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                PapayaWebView view = webView;
                // Same contract as savePhoto: -1 when the web view is gone, otherwise the
                // uploader's own result.
                return view == null ? -1 : new PicasaUploader(AppFacade.getApplicationContext()).uploadToPicasa(uri, view.getPapayaURL(), title);
            }
        }, Integer.valueOf(-1)).intValue();
    }

    /**
     * Null both when the web view is gone and when it has no activity; the warning is logged so
     * callers can simply return.
     */
    private Activity owner() {
        PapayaWebView view = webView;
        Activity owner = view != null ? view.getOwnerActivity() : null;
        if (owner == null) {
            Logger.w("no activity for %s", view);
        }
        return owner;
    }

    private static JSONObject parse(String json) {
        // Never returns null: bad or null json gives an empty object, so JsonApi reads fall back
        // to their defaults.
        JSONObject ctx = JsonApi.parseJsonObject(json);
        return ctx != null ? ctx : new JSONObject();
    }

    /** Page units, scaled; a width or height of -1 fills, -2 wraps. */
    private static AbsoluteLayout.LayoutParams layoutParams(JSONObject ctx) {
        // Width defaults to -1 and height to -2; only positive sizes are scaled, and x and y
        // default to 0 before scaling. Example: {"width":100,"x":10} gives width rp(100), height
        // -2, x rp(10), y rp(0).
        int width = JsonApi.getJsonInt(ctx, "width", -1);
        int height = JsonApi.getJsonInt(ctx, "height", -2);
        return new AbsoluteLayout.LayoutParams(width > 0 ? UiUtils.rp(width) : width, height > 0 ? UiUtils.rp(height) : height,
                UiUtils.rp(JsonApi.getJsonInt(ctx, "x")), UiUtils.rp(JsonApi.getJsonInt(ctx, "y")));
    }

    /** Adds a widget over the page; false when the page has no controller. */
    private boolean placeWidget(int type, String uiid, View widget) {
        PapayaWebView view = webView;
        WebViewController controller = view != null ? view.getController() : null;
        if (controller == null) {
            return false;
        }
        controller.getWebContentView().addView(widget);
        // Copying the page's visibility keeps a widget hidden when it is added while the page is
        // hidden.
        widget.setVisibility(view.getVisibility());
        // Registered only after it is really in the content view, so the registry never holds a
        // widget that was never shown.
        registry.addView(type, uiid, widget);
        return true;
    }

    private void discard(int type, String uiid) {
        // Looked up before removal, because once it is unregistered its reference is lost.
        Object view = registry.findView(type, uiid);
        registry.removeView(type, uiid);
        // Overlay views leave their parent; dialogs are then dismissed too.
        UiUtils.removeFromSuperView(view);
        if (view instanceof DialogInterface) {
            ((DialogInterface) view).dismiss();
        }
    }

    /** A dialog replaces the one shown under the same key. */
    private void showDialog(int type, String uiid, Dialog dialog) {
        // Discarding first dismisses the old dialog under the same key before the new one takes
        // that key and shows.
        discard(type, uiid);
        registry.addView(type, uiid, dialog);
        dialog.show();
    }
}
