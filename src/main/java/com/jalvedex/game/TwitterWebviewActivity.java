/*
 * Shows a WebView on the URL extra and watches every resource it loads. Once one contains
 * CanvasActivity.TWITTER_CALLBACK, it copies that URL's oauth_verifier query parameter into the
 * launching intent. It then returns that intent as an OK result and closes.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TwitterWebviewActivity extends Activity
{
  private Intent intent;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.intent = getIntent();
    String url = (String)this.intent.getExtras().get("URL");
    WebView webView = new WebView(this);
    setContentView(webView);
    webView.setWebViewClient(new WebViewClient() {
      public final void onLoadResource(WebView view, String resourceUrl) {
        if (resourceUrl.contains(CanvasActivity.TWITTER_CALLBACK)) {
          String verifier = Uri.parse(resourceUrl).getQueryParameter("oauth_verifier");
          // If the callback URL has no oauth_verifier, getQueryParameter yields null, and that
          // null is stored as the extra.
          intent.putExtra("oauth_verifier", verifier);
          setResult(RESULT_OK, intent);
          finish();
        }
      }
    });
    webView.loadUrl(url);
  }
}
