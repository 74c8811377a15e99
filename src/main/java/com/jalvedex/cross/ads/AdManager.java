/*
 * Fetches a signed session token and, from the reply, the server URLs used by banners and the
 * panel, then drives loading of the panel data. On ret 0, requestToken stores the returned URLs,
 * token and timeout in ServerConfig. It then starts each registered banner that has no data yet
 * and may call loadPanelPage. loadPanelPage fetches the panel JSON on a new thread and records the
 * outcome in loadState. The requesting flag, the banners list and loadState are static and shared
 * by all callers.
 */
package com.jalvedex.cross.ads;

import com.jalvedex.cross.internal.ServerConfig;
import com.jalvedex.cross.net.HttpRequest;
import com.jalvedex.cross.promotion.BannerAdView;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdManager 
{
	 /**
	  * 0 before any panel fetch, 1 after panel data was accepted, 2 after a failed or rejected
	  * fetch; requestToken refetches the panel only in states 0 and 2.
	  */
	 public static int loadState;
     /**
      * Set while a token request is in flight so a second requestToken call does nothing; each
      * path through both callbacks sets it back to false.
      */
     public static boolean requesting;
	 /**
	  * Created on the first addBanner and dropped by stopBanners, so it is null whenever no banner
	  * is registered.
	  */
	 private static ArrayList<BannerAdView> banners = null;

	 static {
		 loadState = 0;
		 requesting = false;
	 }

     public static void addBanner(BannerAdView view)
     {
    	 
    	 if(banners == null)
    	 {
    		 banners = new ArrayList<BannerAdView>();
    	 }
    	 if(!banners.contains(view))
    	 {
    		 banners.add(view);
    	 }
     }
     
     public static void requestToken(String app_key, String app_secret_key) 
     {
    	 // With either key empty, no request is made and requesting is left untouched.
    	 if (DataUtils.isEmpty(app_key) || DataUtils.isEmpty(app_secret_key)) 
    	 {
             DataUtils.logError("app id or secret key is null!!");
         }
         else if (!requesting) 
         {
             requesting = true;
             HashMap<String, Object> params = new HashMap<String, Object>();
             // A null duid becomes the empty string in both the parameter and the signed text, so
             // the two agree.
             String duid = DeviceInfo.duid != null ? DeviceInfo.duid : "";
             params.put("duid", NetworkUtils.encode(duid));
             params.put("device", NetworkUtils.encode(DeviceInfo.device));
             params.put("mac", NetworkUtils.encode(DeviceInfo.mac));
             params.put("app_key", app_key);
             long currentTimeMillis = System.currentTimeMillis();
             params.put("ts", Long.valueOf(currentTimeMillis));
             // The digest covers duid, device, app key, mac, the timestamp and the secret,
             // concatenated in that order. The secret is not among the sent parameters, and the
             // timestamp gives the same inputs a new signature on each call.
             String signature = DataUtils.digest(duid + DeviceInfo.device + app_key + DeviceInfo.mac + currentTimeMillis
                             + app_secret_key);
             params.put("signature", signature);
             params.put("v", 1);
             HttpRequest request = new HttpRequest(NetworkUtils.buildUrl(NetworkUtils.appendParams(ServerConfig.HOST + "/xpromt/credit/get_token", params)));
             request.callback = new HttpRequest.ResponseCallback() 
             {
                 public final void onSuccess(URLConnection connection) 
                 {
                     JSONObject reply = DataUtils.parseJson(NetworkUtils.readResponse(connection));
                     // A reply without ret reads as -1 and falls into the default branch, which
                     // logs the msg field.
                     int ret = DataUtils.getInt(reply, "ret", -1);
                     JSONObject data = DataUtils.getJSONObject(reply, "data");
                     String message = DataUtils.getString(reply, "msg", null);
                     switch (ret) 
                     {
                         case 0:
                         	if (data != null) 
                         	{
                              ServerConfig.bannerUrl = DataUtils.getString(data, "get_banner", "");
                              ServerConfig.panelUrl = DataUtils.getString(data, "get_panel", "");
                              ServerConfig.token = DataUtils.getString(data, "token", "");
                              ServerConfig.jsonPanelUrl = DataUtils.getString(data, "get_json_panel", "");
                              ServerConfig.timeout = DataUtils.getInt(data, "timeout", 0);
                              if (banners != null) 
                              {
                               for (BannerAdView banner : banners) 
                               {                             
                                // Only banners still without data start a request, so a repeated
                                // token reply does not reload banners that already have it.
                                if (banner.getArray() == null) 
                                {
                                   banner.startRequest();
                                }
                               }
                              }
                              
                              // Example: loadState 1 (panel already loaded) returns here; 0 (never
                              // tried) or 2 (last try failed) go on to the panel fetch.
                              if (loadState != 0) 
                              {
                                  if (loadState != 2) 
                                  {
                                      requesting = false;
                                      return;
                                  }
                              }
                              // Without a panel URL the fetch is skipped.
                              if (DataUtils.isEmpty(ServerConfig.jsonPanelUrl)) 
                              {
                                  requesting = false;
                                  return;
                              }
                              loadPanelPage();
                          }
                          break;
                      default:
                          DataUtils.logError("Authentication failed, error is:" + message);
                          break;
                     }
                     // Also reached when ret is 0 but data is missing, in which case nothing is
                     // stored.
                     requesting = false;
                 }

                 public final void onFailure(URLConnection connection, int statusCode) 
                 {
                     DataUtils.logError("url connection failed statuscode = "+statusCode);
                     requesting = false;
                 }
             };
             request.run();
         }
     }

     public static void stopBanners() 
     {
         if(banners != null)
         { 
        	 for(BannerAdView adContainer : banners) 
        	 {
        		   adContainer.stop();
        		}
        		banners.clear();
        		banners = null;
         }
     }

     public static void loadPanelPage() 
     {//load the panel data
         new Thread() 
         {
        	 public final void run() 
             {
        		 // Relies on jsonPanelUrl from a successful token reply; requestToken checks that
        		 // it is non-empty before calling.
        		 String url = ServerConfig.jsonPanelUrl + NetworkUtils.getUrlSuffix();
                 HttpRequest request = new HttpRequest(NetworkUtils.buildUrl(url));
                 request.callback = new HttpRequest.ResponseCallback()
                 {
                	 
                    public final void onSuccess(URLConnection connection) 
                    {
                        String response = NetworkUtils.readResponse(connection);
                        JSONObject reply = DataUtils.parseJson(response);
                        String ret = DataUtils.getString(reply, "ret", null);
                        JSONObject data = DataUtils.getJSONObject(reply, "data");
                        // The panel is accepted only when ret reads as the string "0" and data is
                        // present. Anything else marks the load as failed, so the next token reply
                        // retries it.
                        if (data == null || !"0".equals(ret)) 
                        {
                            loadState = 2;
                        } 
                        else 
                        {
                            loadState = 1;
                            try 
                            {
                                data.putOpt("tag", 10);
                            } 
                            catch (JSONException e) 
                            {
                                // A failure to add the tag is only logged; the data is still added
                                // to PanelContainer.
                                DataUtils.logException(e, e.toString());
                            }
                            PanelContainer.add(data);                            
                        }
                    }
                    public final void onFailure(URLConnection connection, int statusCode) 
                    {
                        DataUtils.logError("connection failed statuscode = "+statusCode);
                        loadState = 2;
                    }
                 };
                 request.run();
             }
         }.start();
     }
}
