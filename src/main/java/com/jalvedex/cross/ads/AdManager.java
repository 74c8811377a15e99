package com.jalvedex.cross.ads;

import com.jalvedex.cross.internal.ServerConfig;
import com.jalvedex.cross.net.HttpRequest;
import com.jalvedex.cross.promotion.BannerAdView;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static state for the token request and panel loading. loadState: 0 not tried, 1 panel data
 * loaded, 2 panel load failed. requesting blocks a second token request while one is running.
 */
public final class AdManager 
{
	 public static int loadState;
     public static boolean requesting;
	 private static ArrayList<BannerAdView> banners = null;

	 static {
		 loadState = 0;
		 requesting = false;
	 }

     /**
      * Adds each banner once; the list is created on demand and dropped by stopBanners.
      */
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
    	
    	 new StringBuilder(" update banner start length ").append(banners.size()).toString();
     }
     
     public static void requestToken(String app_key, String app_secret_key) 
     {
    	 // An empty key or secret returns without setting requesting, so a later call can still
    	 // proceed.
    	 if (DataUtils.isEmpty(app_key) || DataUtils.isEmpty(app_secret_key)) 
    	 {
             DataUtils.logError("app id or secret key is null!!");
         }
         else if (!requesting) 
         {
             requesting = true;
             HashMap<String, Object> treeMap = new HashMap<String, Object>();
             // A null duid counts as an empty string both here and in the signature, so the two
             // agree.
             String str = DeviceInfo.duid != null ? DeviceInfo.duid : "";
             treeMap.put("duid", NetworkUtils.encode(str));
             treeMap.put("device", NetworkUtils.encode(DeviceInfo.device));
             treeMap.put("mac", NetworkUtils.encode(DeviceInfo.mac));
             treeMap.put("app_key", app_key);
             long currentTimeMillis = System.currentTimeMillis();
             treeMap.put("ts", Long.valueOf(currentTimeMillis));
             String str2 = DeviceInfo.duid != null ? DeviceInfo.duid : "";
             // Digest of duid, device, app_key, mac, ts and secret in this order, using the same
             // ts sent as "ts". Reordering the fields or changing ts changes the signature. The
             // secret itself is not sent.
             String signature = DataUtils.digest(str2 + DeviceInfo.device + app_key + DeviceInfo.mac + currentTimeMillis
                             + app_secret_key);
             String str3 = "signature " + signature + "yuan = " + DeviceInfo.duid + " aaa =" + DeviceInfo.device + "bbb=" + app_key + currentTimeMillis + app_secret_key;
             treeMap.put("signature", signature);
             treeMap.put("v", 1);
             HttpRequest request = new HttpRequest(NetworkUtils.buildUrl(NetworkUtils.appendParams(ServerConfig.HOST + "/xpromt/credit/get_token", treeMap)));
             request.callback = new HttpRequest.ResponseCallback() 
             {
                 public final void onSuccess(URLConnection connection) 
                 {
                     JSONObject jsonObject1 = DataUtils.parseJson(NetworkUtils.readResponse(connection));
                     // ret defaults to -1, so a reply without it takes the error branch.
                     int intValue = DataUtils.getInt(jsonObject1, "ret", -1);
                     JSONObject jsonObject2 = DataUtils.getJSONObject(jsonObject1, "data");
                     String b2 = DataUtils.getString(jsonObject1, "msg", null);
                     switch (intValue) 
                     {
                         case 0:
                         	if (jsonObject2 != null) 
                         	{
                              // Missing fields become empty strings, and timeout becomes 0.
                              ServerConfig.bannerUrl = DataUtils.getString(jsonObject2, "get_banner", "");
                              ServerConfig.panelUrl = DataUtils.getString(jsonObject2, "get_panel", "");
                              ServerConfig.token = DataUtils.getString(jsonObject2, "token", "");
                              ServerConfig.jsonPanelUrl = DataUtils.getString(jsonObject2, "get_json_panel", "");
                              ServerConfig.timeout = DataUtils.getInt(jsonObject2, "timeout", 0);
                              String valueOf = String.valueOf(String.valueOf(jsonObject2.toString()));
                              new StringBuilder("finished data").append(valueOf).append(" and start load webview").toString();
                              
                              // Banners that have no data yet start their request now that the
                              // token and URLs are set.
                              if (banners != null) 
                              {
                               for (BannerAdView adContainer2 : banners) 
                               {                             
                                if (adContainer2.getArray() == null) 
                                {
                                   adContainer2.startRequest();
                                }
                               }
                              }
                              
                              // The panel page is fetched only when loadState is 0 or 2; when
                              // panels are already loaded (1), this returns early and clears
                              // requesting.
                              if (loadState != 0) 
                              {
                                  if (loadState != 2) 
                                  {
                                      requesting = false;
                                      return;
                                  }
                              }
                              // Without a panel URL there is nothing to fetch.
                              if (DataUtils.isEmpty(ServerConfig.jsonPanelUrl)) 
                              {
                                  requesting = false;
                                  return;
                              }
                              loadPanelPage();
                          }
                          break;
                      default:
                          DataUtils.logError("Authentication failed, error is:" + b2);
                          break;
                     }
                     // Also reached for ret 0 with no data object, and after any error reply.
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

     /**
      * Stops every banner and drops the list; addBanner creates a new one later.
      */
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

     /**
      * Fetches the panel JSON on its own thread. loadState becomes 1 on ret "0" with a data
      * object, otherwise 2.
      */
     public static void loadPanelPage() 
     {//load the panel data
         new Thread() 
         {
        	 public final void run() 
             {
        		 String url = ServerConfig.jsonPanelUrl + NetworkUtils.getUrlSuffix();
                 HttpRequest request = new HttpRequest(NetworkUtils.buildUrl(url));
                 request.callback = new HttpRequest.ResponseCallback()
                 {
                	 
                    public final void onSuccess(URLConnection connection) 
                    {
                        String LoadWeb = NetworkUtils.readResponse(connection);
                        JSONObject jsonObject = DataUtils.parseJson(LoadWeb);
                        String b2 = DataUtils.getString(jsonObject, "ret", null);
                        JSONObject jsonObject2 = DataUtils.getJSONObject(jsonObject, "data");
                        // ret is compared as the string "0", and a missing data object counts as
                        // failure.
                        if (jsonObject2 == null || !"0".equals(b2)) 
                        {
                            loadState = 2;
                        } 
                        else 
                        {
                            loadState = 1;
                            try 
                            {
                                // The data is tagged with 10 before it is handed to
                                // PanelContainer.
                                jsonObject2.putOpt("tag", 10);
                            } 
                            catch (JSONException e) 
                            {
                                DataUtils.logException(e, e.toString());
                            }
                            PanelContainer.add(jsonObject2);                            
                        }
                    }
                    public final void onFailure(URLConnection connection, int statusCode) 
                    {
                        DataUtils.logError("connection failed statuscode = "+statusCode);
                        // State 2 lets the next successful token request try the panel load again.
                        loadState = 2;
                    }
                 };
                 request.run();
             }
         }.start();
     }
}
