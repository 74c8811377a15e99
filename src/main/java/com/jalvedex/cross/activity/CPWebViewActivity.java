/*
 * Shows a page in a full-screen WebView whose address comes from the launching intent's "url"
 * extra, with a spinner dialog driven through a main-thread Handler. The WebChromeClient sends
 * message 1 when progress reaches 100, which hides the dialog, and message 0 shows it. Loading is
 * handed to PageLoadThread with the view and url once the handler exists. Back walks the page
 * history first. With no history left, it tears down the dialog, clears handler and finishes, so
 * later callbacks find handler null and do nothing.
 */
package com.jalvedex.cross.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalvedex.cross.ads.DataUtils;

public class CPWebViewActivity extends Activity {

   private WebView webView = null;
   /**
    * Stays null when the intent carries no extras; it is passed to PageLoadThread as is.
    */
   private String url = null;
   Handler handler = null;
   ProgressDialog progressDialog;

   protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);	

      RelativeLayout lay = new RelativeLayout(this);

      Bundle extras = getIntent().getExtras(); 
      if(extras != null)
      {
         url = extras.getString("url");
      }

      webView = new WebView(this);

      webView.setWebViewClient(new PageWebClient());
      
      // Kept so the anonymous client reads the activity's handler field when each callback runs,
      // and sees null once back has cleared it.
      final CPWebViewActivity activity = this ;
      webView.setWebChromeClient(new WebChromeClient() 
      {
    	  public final void onProgressChanged(WebView view, int newProgress) 
    	  {
    		  // Intermediate progress values are ignored; only completion hides the spinner.
    		  if(newProgress == 100)
    		  {
    			  if(activity.handler != null)
    			  {
    				  activity.handler.sendEmptyMessage(1);
    			  }
    		  }
    		  super.onProgressChanged(view,newProgress); 
    	  }
      });
      
      webView.getSettings().setJavaScriptEnabled(true);
      
      progressDialog = new ProgressDialog(this);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage("Loading...");

      handler = new Handler() 
      {
    	public final void handleMessage(Message msg) 
      	{
          // The dialog is gone once the user has backed out or the screen is destroyed; a message
          // queued before that is dropped.
          if (!Thread.currentThread().isInterrupted() && progressDialog != null) 
          {
            switch (msg.what) 
            {
              case 0://once a start load the page to run this
            	progressDialog.show();
            	break;
              case 1://once a page has loaded then run this 
                progressDialog.hide();
                break;
              default :
            	break;
            }
          }
          super.handleMessage(msg);
        }
      };
      
      // -1 for both sizes is MATCH_PARENT, so the WebView fills the layout.
      lay.addView(webView, -1, -1);
      setContentView(lay);

      // Started last, so handler and dialog already exist when loading begins.
      new PageLoadThread(this, webView, url).start();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) 
   {
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
      {
         webView.goBack();
         return true;
      }
      else if(keyCode == KeyEvent.KEYCODE_BACK )
      {
    	// Reached only when the WebView has no page to go back to; the back key is consumed in
    	// both branches.
    	progressDialog.cancel();
    	progressDialog = null;
      	finish();
      	handler = null;
      	webView = null;
      	return true;
      } 
      
      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onDestroy() {
      if (progressDialog != null) {
         progressDialog.dismiss();
         progressDialog = null;
      }
      super.onDestroy();
   }

   final class PageWebClient extends WebViewClient
   {
	   @Override
	   public final boolean shouldOverrideUrlLoading(WebView w, String url) 
	   {
	     // Returning false keeps link navigation inside this WebView instead of passing it to
	     // another app.
	     return false;
	   }
	   
	   @Override
	   public final void onPageStarted(WebView view, String url, Bitmap favicon) 
	   {}

	   @Override
	   public final void onPageFinished(WebView view, String url) 
	   {}
	 
	   @Override
	   public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	   {
	     super.onReceivedError(view, errorCode, description, failingUrl);
	     // Logging is posted through handler so it runs on the main thread; back clears handler.
	     if (handler != null)
	     handler.post(new Runnable() 
	     {
	        public final void run() 
	        {
	           DataUtils.logError("WebView onReceivedError");
	        }
	     });
	   }
	}
}
