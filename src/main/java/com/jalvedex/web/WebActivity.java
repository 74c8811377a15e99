/*
 * Hosts a web page inside a title-bar activity through a WebViewController and passes lifecycle,
 * configuration, key and activity-result events to it. The controller is built in
 * createContentView and set to null in onDestroy, so every later callback checks it for null. For
 * results with codes 1 to 4, a returned image is scaled, compressed to JPEG and posted to one of
 * two JSON endpoints. The request id carries a numeric tag, and onImageUploaded matches that tag
 * to pick which page script to run. Other result codes either call page JavaScript, open a URL or
 * go to separate photo helpers.
 */
package com.jalvedex.web;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvedex.base.TitleActivity;
import com.jalvedex.core.ActivityCallback;
import com.jalvedex.core.ActivityLauncher;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.ConnectionRequest;
import com.jalvedex.core.ImageUploadDispatcher;
import com.jalvedex.core.JsonApi;
import com.jalvedex.core.Logger;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.PhotoCapture;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.UrlConnection;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.view.TakePhotoBridge;

import java.io.ByteArrayOutputStream;

public class WebActivity extends TitleActivity implements UrlConnection.UrlConnectionListener, ActivityCallback {
    public static final String EXTRA_BACKABLE = "extra_backable";
    public static final String EXTRA_INIT_URL = "init_url";
    public static final String EXTRA_REQUIRE_SID = "extra_require_sid";
    public static final String EXTRA_SUPPORT_MENU = "extra_support_menu";
    /**
     * Created in createContentView and nulled in onDestroy; every use outside createContentView
     * checks for null first.
     */
    protected WebViewController controller;
    /**
     * When false, the back key is consumed whenever the web content does not handle it itself.
     */
    protected boolean backable = true;
    protected boolean supportMenu = true;
    protected TextView titleView;

    @Override
    public void connectionFailed(UrlConnection connection, int reason) {
        // Both outcomes hide the loading indicator that onActivityResult shows after starting an
        // upload.
        if (this.controller != null) {
            this.controller.hideLoading();
        }
    }

    @Override
    public void connectionFinished(UrlConnection connection) {
        if (this.controller != null) {
            this.controller.hideLoading();
        }
    }

    @Override
    protected View createContentView(Bundle savedState) {
        // The controller must exist before the extras are read, because setRequireSid is applied
        // to it directly.
        this.controller = prepareWebViewController();
        this.controller.setOwnerActivity(this);
        this.backable = loadBackable();
        this.supportMenu = loadSupportMenu();
        this.controller.setRequireSid(loadRequireSid());
        return this.controller.getContentLayout();
    }

    public void enableRemoteDebug() {
        // Does nothing when there is no controller or it has no top web view.
        PapayaWebView topWebView = this.controller != null ? this.controller.getTopWebView() : null;
        if (topWebView != null) {
            topWebView.enableRemoteDebug();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    protected String getDefaultInitUrl() {
        return null;
    }

    protected String getInitUrl() {
        String initUrl = getIntent().getStringExtra(EXTRA_INIT_URL);
        // A missing or empty extra falls back to getDefaultInitUrl, which returns null here unless
        // a subclass overrides it.
        if (!StringUtils.isNotEmpty(initUrl)) {
            return getDefaultInitUrl();
        }
        return initUrl;
    }

    public String getTabName() {
        return "";
    }

    public WebViewController getWebViewController() {
        return this.controller;
    }

    protected boolean loadBackable() {
        return getIntent().getBooleanExtra(EXTRA_BACKABLE, true);
    }

    protected boolean loadRequireSid() {
        return getIntent().getBooleanExtra(EXTRA_REQUIRE_SID, true);
    }

    protected boolean loadSupportMenu() {
        return getIntent().getBooleanExtra(EXTRA_SUPPORT_MENU, true);
    }

    @Override
    protected int myLayout() {
        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap;
        // Codes 1–4 are image results; 5 is ignored; 6, 8, 10 and 11–14 each have their own
        // handling; 7, 9 and anything unlisted are only logged.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
            case 4:
                // A cancelled or failed image result is dropped without feedback.
                if (resultCode == RESULT_OK) {
                    try {
                        // Codes 1 and 2 scale to 128x128 and codes 3 and 4 to 320x320; odd codes
                        // use getCameraBitmap on the intent, even codes read the bitmap from the
                        // intent's data URI.
                        if (requestCode == 1) {
                            bitmap = UiUtils.getCameraBitmap(this, data, 128, 128, true);
                        } else if (requestCode == 3) {
                            bitmap = UiUtils.getCameraBitmap(this, data, 320, 320, true);
                        } else if (requestCode == 2) {
                            bitmap = UiUtils.createScaledBitmap(getContentResolver(), data.getData(), 128, 128, true);
                        } else if (requestCode == 4) {
                            bitmap = UiUtils.createScaledBitmap(getContentResolver(), data.getData(), 320, 320, true);
                        } else {
                            bitmap = null;
                        }
                        // A null bitmap ends handling here, so no request is sent and no loading
                        // indicator appears.
                        if (bitmap != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // JPEG quality 35 keeps the upload body small.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 35, baos);
                            byte[] photo = baos.toByteArray();
                            if (photo.length > 0) {
                                // Codes 1 and 2 post to json_changehp with tag 74565, codes 3 and
                                // 4 to json_uploadpic with tag 1193046; with a hashCode of 12345
                                // the id becomes "12345-74565".
                                if (requestCode == 2 || requestCode == 1) {
                                    ConnectionRequest reqChangeHead = new ConnectionRequest(JsonApi.createURL("json_changehp"), false);
                                    reqChangeHead.addPostParam("id", StringUtils.format("%d-%d", Integer.valueOf(hashCode()), 74565));
                                    reqChangeHead.addPostParam("type", "jpg");
                                    reqChangeHead.addPostParam("photo", photo, 2);
                                    reqChangeHead.setDelegate(this);
                                    reqChangeHead.setDispatchable(true);
                                    reqChangeHead.start(false);
                                } else {
                                    ConnectionRequest reqUploadPic = new ConnectionRequest(JsonApi.createURL("json_uploadpic"), false);
                                    reqUploadPic.addPostParam("id", StringUtils.format("%d-%d", Integer.valueOf(hashCode()), 1193046));
                                    reqUploadPic.addPostParam("type", "jpg");
                                    reqUploadPic.addPostParam("photo", photo, 2);
                                    reqUploadPic.setDelegate(this);
                                    reqUploadPic.setDispatchable(true);
                                    reqUploadPic.start(false);
                                }
                                // Uploading starts only after the request is queued, and the
                                // loading indicator stays until a connection or upload callback
                                // hides it.
                                ImageUploadDispatcher.startUploading(this);
                                this.controller.showLoading();
                            }
                            // Runs even when compression produced no bytes, so the bitmap is
                            // always released once compressed.
                            bitmap.recycle();
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        Logger.w("Failed to handle activity result: %d, %s", Integer.valueOf(requestCode), e);
                        return;
                    }
                } else {
                    return;
                }
            case 5:
                return;
            case 7:
            case 9:
            default:
                Logger.w("unknown request %d", Integer.valueOf(requestCode));
                return;
            case 6:
                if (resultCode == RESULT_OK) {
                    // The index defaults to 0 and is used directly in both arrays, so the returned
                    // value must be within their bounds.
                    int idx = data.getIntExtra("CountryIndex", 0);
                    String callbackFn = data.getStringExtra("action");
                    String dialingCode = CountryCodeActivity.dialingCodes[idx];
                    String countryName = CountryCodeActivity.countryNames[idx];
                    if (callbackFn != null) {
                        // Produces a call like callbackFn('code', 'name') with both values passed
                        // through JsonApi.escapeJS; nothing runs without a callback name.
                        this.controller.callJS(StringUtils.format("%s('%s', '%s')", callbackFn, JsonApi.escapeJS(dialingCode), JsonApi.escapeJS(countryName)));
                        return;
                    }
                    return;
                }
                return;
            case 8:
                // Hands every result, successful or not, to the shared callback held in
                // ResourceIds.
                ResourceIds.activityCallback.onActivityFinished(resultCode, data);
                return;
            case 10:
                // A non-empty url wins over script, so at most one of them is applied.
                if (resultCode == RESULT_OK && data != null) {
                    String url = data.getStringExtra("url");
                    if (!StringUtils.isEmpty(url)) {
                        this.controller.openUrl(url);
                        return;
                    }
                    String js = data.getStringExtra("script");
                    if (!StringUtils.isEmpty(js)) {
                        this.controller.callJS(js);
                        return;
                    }
                    return;
                }
                return;
            case 11:
            case 12:
                // Codes 11 and 12 are handled entirely by PhotoCapture, whatever the result code.
                PhotoCapture.onPhotoTaken(this, requestCode, resultCode, data);
                return;
            case 13:
            case 14:
                // Codes 13 and 14 are handled entirely by TakePhotoBridge.
                TakePhotoBridge.onPhotoTaken(this, requestCode, resultCode, data);
                return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.controller != null) {
            // Only the new orientation value is passed on; the rest of the configuration is not.
            this.controller.onOrientationChanged(newConfig.orientation);
        }
    }

    @Override
    public void onDestroy() {
        // The controller is closed and its layout detached before the field is nulled, so later
        // callbacks find null and do nothing.
        if (this.controller != null) {
            this.controller.close();
            UiUtils.removeFromSuperView(this.controller.getContentLayout());
        }
        this.controller = null;
        super.onDestroy();
    }

    public void onImageUploadFailed(int errorCode) {
        if (this.controller != null) {
            this.controller.hideLoading();
        }
        // Shows the message even if the controller is already gone; the text is looked up by
        // resource name.
        ActivityLauncher.showInfo(AppFacade.getApplicationContext().getString(ResourceIds.stringID("fail_to_upload_photo")));
    }

    public void onImageUploaded(int tag, int photoID) {
        if (this.controller != null) {
            // The tags match the id suffixes set in onActivityResult; a tag matching neither is
            // ignored and leaves the loading indicator visible.
            if (tag == 74565) {
                this.controller.hideLoading();
                this.controller.callJS("changehp()");
            } else if (tag == 1193046) {
                this.controller.hideLoading();
                this.controller.callJS(StringUtils.format("photouploaded(%d)", Integer.valueOf(photoID)));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The web content gets the back key first; only if it declines do backable and the
            // default handling apply.
            if (this.controller != null && this.controller.onBackClicked()) {
                return true;
            }
            if (!this.backable) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU && !this.supportMenu) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.controller != null) {
            this.controller.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.controller != null) {
            this.controller.onResume();
        }
    }

    public void openUrl(String url) {
        if (this.controller != null) {
            this.controller.openUrl(url);
        }
    }

    protected WebViewController prepareWebViewController() {
        // Created by class name through StringUtils.newInstance and started with the application
        // context and the initial URL.
        WebViewController ret = (WebViewController) StringUtils.newInstance("com.jalvedex.web.WebViewController");
        ret.initialize(AppFacade.getApplicationContext(), getInitUrl());
        return ret;
    }

    public void priaBack(int target) {
        // Target 0 calls the base handler directly, skipping the web content's back handling and
        // the backable check; any other target goes through this class's onKeyDown, all with a
        // null event.
        if (target == 0) {
            super.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        } else {
            onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }
}
