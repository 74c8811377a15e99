package com.jalvedex.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalvedex.base.TitleActivity;
import com.jalvedex.core.AmazonPayConfig;
import com.jalvedex.core.AmazonPayRequest;
import com.jalvedex.core.AmazonPayTask;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.Logger;
import com.jalvedex.core.NetworkUtil;
import com.jalvedex.core.PapayaConfig;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.UiUtils;
import com.jalvedex.view.MaskLoadingView;

import java.net.MalformedURLException;
import java.net.URL;

public class ExternalWebActivity extends TitleActivity {
    private WebView webView;
    private MaskLoadingView loadingView;
    private JsBridge bridge;
    private String bridgeHost;

    public static Boolean isExternalUrl(String paramString) {
        if (paramString == null) {
            return false;
        }
        return paramString.indexOf("://") > 0 && paramString.indexOf(PapayaConfig.baseUrl) < 0;
    }

    public void loadUrl(String url) {
        if (url != null) {
            // The bridge serves the site the app opened; a page on another host gets none.
            String host = Uri.parse(url).getHost();
            if (bridgeHost == null) {
                bridgeHost = host;
            }
            if (bridgeHost != null && bridgeHost.equals(host)) {
                webView.addJavascriptInterface(bridge, "_papaya_script");
            } else {
                webView.removeJavascriptInterface("_papaya_script");
            }
            webView.loadUrl(url);
        }
    }


    @Override
    protected String title() {
    	return "what is this";
    }


    @Override
    protected int myLayout() {
        return ResourceIds.layoutID("external_url");
    }

	@Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        webView = (WebView) findViewById(ResourceIds.id("webview"));
        this.loadingView = new MaskLoadingView(this, 1, 0);
        this.loadingView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
        localLayoutParams.addRule(13);
        ((RelativeLayout) findViewById(ResourceIds.id("webbase"))).addView(loadingView, localLayoutParams);
        WebSettings localWebSettings = webView.getSettings();
        localWebSettings.setCacheMode(-1);
        localWebSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        localWebSettings.setJavaScriptEnabled(true);
        localWebSettings.setLightTouchEnabled(true);
        localWebSettings.setSaveFormData(false);
        localWebSettings.setLoadsImagesAutomatically(true);
        WebViewClient local1 = new WebViewClient() {
            public final void onPageFinished(WebView paramAnonymousWebView, String paramAnonymousString) {
                ExternalWebActivity.this.loadingView.setVisibility(View.GONE);
            }

            public final void onPageStarted(WebView paramAnonymousWebView, String paramAnonymousString, Bitmap paramAnonymousBitmap) {
                ExternalWebActivity.this.loadingView.setVisibility(View.VISIBLE);
            }

            public final void onReceivedError(WebView paramAnonymousWebView, int paramAnonymousInt, String paramAnonymousString1, String paramAnonymousString2) {
            }

            public final boolean shouldOverrideUrlLoading(WebView paramAnonymousWebView, String paramAnonymousString) {
                ExternalWebActivity.this.loadUrl(paramAnonymousString);
                return true;
            }
        };
        webView.setWebViewClient(local1);
        bridge = new JsBridge(this);
        webView.addJavascriptInterface(bridge, "_papaya_script");
        if (getIntent().getExtras() != null)
            loadUrl(getIntent().getExtras().getString("url"));
    }

    @Override
    public void onDestroy() {
        try {
            webView.destroy();
        } catch (Exception localException) {
            Logger.w("Failed to destroy webView: " + localException, new Object[0]);
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        boolean bool = false;
        if (paramInt == 4) {
            finish();
            bool = true;
        }
        return bool;
    }

    public static final class JsBridge {
        private MaskLoadingView loadingView;
        ExternalWebActivity activity;

        public JsBridge(ExternalWebActivity paramExternalWebActivity) {
            this.activity = paramExternalWebActivity;
        }

        @JavascriptInterface
        public final String DUID() {
            return NetworkUtil.duid;
        }

        @JavascriptInterface
        public final String androidID() {
            return NetworkUtil.ANDROID_ID;
        }

        @JavascriptInterface
        public final void closeAndCallback(final String paramString) {
        	JsBridge self = this;
            UiUtils.runInHandlerThread(new Runnable() {
                public final void run() {
                    Intent localIntent = new Intent();
                    localIntent.putExtra("script", paramString);
                    self.activity.setResult(-1, localIntent);
                    self.activity.finish();
                }
            });
        }

        @JavascriptInterface
        public final void closeAndRedirect(final String paramString) {
        	JsBridge self = this;
            UiUtils.runInHandlerThread(new Runnable() {
                public final void run() {
                    Intent localIntent = new Intent();
                    localIntent.putExtra("url", paramString);
                    self.activity.setResult(-1, localIntent);
                    self.activity.finish();
                }
            });
        }

        @JavascriptInterface
        public final void ga_track_event(String paramString1, String paramString2, String paramString3, int paramInt) {
            UiUtils.runInHandlerThread(new TrackEventTask(paramString1, paramString2, paramString3, paramInt));
        }

        @JavascriptInterface
        public final void ga_track_page(String paramString) {
            UiUtils.runInHandlerThread(new TrackPageTask(paramString));
        }

        @JavascriptInterface
        public final String identifier() {
            return PapayaConfig.packageName;
        }

        @JavascriptInterface
        public final int isFriend_(int paramInt) {
            return UiUtils.callInHandlerThread(new IsFriendTask(paramInt), Integer.valueOf(0)).intValue();
        }

        @JavascriptInterface
        public final String language() {
            return PapayaConfig.language;
        }

        @JavascriptInterface
        public final String listFriends_(int paramInt) {
            return (String) UiUtils.callInHandlerThread(new ListFriendsTask(paramInt), "[]");
        }

        @JavascriptInterface
        public final int model() {
            return 6;
        }

        @JavascriptInterface
        public final void setAmazonToken(String paramString) {
            AmazonPayRequest localAmazonPayRequest = null;
            loadingView = activity.loadingView;
            UiUtils.runInHandlerThread(new Runnable() {
                public final void run() {
                    loadingView.setVisibility(View.VISIBLE);
                }
            });
            localAmazonPayRequest = new AmazonPayRequest();
            try {
                localAmazonPayRequest.setUrl(new URL(AmazonPayConfig.endpointUrl));
                localAmazonPayRequest.setCallerReference(AmazonPayConfig.callerReference);
                localAmazonPayRequest.setSenderTokenId(paramString);
                localAmazonPayRequest.setTransactionAmount(AmazonPayConfig.transactionAmount);
                localAmazonPayRequest.setCurrencyCode("USD");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            new AmazonPayTask(localAmazonPayRequest, this.loadingView, this.activity).run();
        }

        @JavascriptInterface
        public final int supportPaypal() {
            return 1;
        }

        @JavascriptInterface
        public final int supportZong() {
            return 1;
        }

        @JavascriptInterface
        public final int userId() {
            return AppFacade.getSession().getUserID();
        }

        @JavascriptInterface
        public final String userNickname() {
            return AppFacade.getSession().getDispname();
        }

        @JavascriptInterface
        public final int version() {
            return PapayaConfig.defaultSize;
        }
    }
}
