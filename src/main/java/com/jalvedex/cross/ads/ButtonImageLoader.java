/*
 * Downloads one button image from the server host into the shared file cache when it is not cached
 * yet. It then decodes the cached bytes and stores the bitmap in the manager's bitmaps array at
 * the given index.
 */
package com.jalvedex.cross.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.cross.internal.ServerConfig;
import com.jalvedex.cross.net.HttpRequest;

import java.io.InputStream;
import java.net.URLConnection;

final class ButtonImageLoader extends Thread
{
  final PanelManager manager;
  final String url;
  private int index;

  ButtonImageLoader(PanelManager manager, String url, int position) 
  {
	  this.manager = manager;
     this.url = url;
     this.index = position;
  }

  public final void run() 
  {
    if (!manager.cache.contains(url)) 
    {
       // url is a server path, so the host is prepended here, while the cache key stays the bare
       // path.
       HttpRequest request = new HttpRequest(NetworkUtils.buildUrl(ServerConfig.HOST + url));
       request.callback = new HttpRequest.ResponseCallback() 
       {
    	  public final void onSuccess(URLConnection conn) 
          {
             try 
             {
            	 InputStream response = DataUtils.openInputStream(conn);
                 byte[] rawBytes = DataUtils.readBytes(response);
                 response.close();
                 DataUtils.writeBytes(manager.cache.getFile(url), rawBytes);
            } 
            catch (Exception ex) 
            {
              DataUtils.logException(ex, "Button Image " + "failed to get image from connection url = " + conn.getURL());
            }
          }
          public final void onFailure(URLConnection conn, int statusCode) 
          {
            DataUtils.logError("Panel button image url connection failed statuscode = "+statusCode);
          }
        };
        request.run();
    }
    byte[] bytes = manager.cache.read(url);
    // No cached bytes, for example after a failed download, leaves the slot unchanged.
    if (bytes == null)
    {
      return;
    }
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if (bitmap == null) 
    {
      DataUtils.logError("set Bitmap,bitmap is null");
    }
    // A bitmap that fails to decode is logged and still stored, as null.
    manager.bitmaps[this.index] = bitmap;
  }
}
