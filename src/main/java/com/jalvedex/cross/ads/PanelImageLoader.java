/*
 * Loads the image for one panel entry, taking its "url" field from the manager's panelData at
 * index. A cached image is decoded straight away. Otherwise it is downloaded with the URL suffix
 * appended, written to the cache, read back and decoded. In both cases the bitmap goes into the
 * same index of bitmaps, and the listener, if set, is told which index loaded.
 */
package com.jalvedex.cross.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.cross.net.HttpRequest;
import com.jalvedex.cross.panel.PanelListener;

import java.io.InputStream;
import java.net.URLConnection;

final class PanelImageLoader extends Thread
{
   final PanelManager manager;
   final int index;
   PanelImageLoader(PanelManager manager, int index) 
   {
	  this.manager = manager;
      this.index = index;
   }

   public final void run() 
   {
	  String url = DataUtils.getString(manager.panelData[this.index], "url", null);
	  // The cache key is the url without the suffix, so the cached image is found whatever the
	  // suffix is.
	  final String urlString = url;
	  String finalUrl = url + NetworkUtils.getUrlSuffix();
     try 
     {
        
        if (!manager.cache.contains(urlString)) 
        {
          HttpRequest request = new HttpRequest(NetworkUtils.buildUrl(finalUrl));
          request.callback = new HttpRequest.ResponseCallback() 
          {
        	  public final void onSuccess(URLConnection conn) 
              {
                 try 
                 {
                    InputStream inputStream = DataUtils.openInputStream(conn);
                    byte[] rawBytes = DataUtils.readBytes(inputStream);
                    inputStream.close();
                    DataUtils.writeBytes(manager.cache.getFile(urlString), rawBytes);
                    byte[] bytes = manager.cache.read(urlString);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) 
                    {
                       DataUtils.logError("set Bitmap,bitmap is null");
                    }
                    manager.bitmaps[index] = bitmap;
                    // Read once: another loader may clear the field meanwhile.
                    PanelListener listener = manager.listener;
                    if (listener != null) 
                    {
                       listener.onImageLoaded(index);
                       int i;
                       // count the panel images loaded so far
                       for (i = 0; i < manager.bitmaps.length - 3 && manager.bitmaps[i] != null; i++);
                       // The loop stops at bitmaps.length - 3, which is 5 with eight slots, so i
                       // reaches 5 only when slots 0 to 4 are all set. For example, slots 0, 1 and
                       // 2 set with slot 3 empty gives i = 3, and the listener stays. Once all
                       // five are set, the listener is cleared and later loads notify no one.
                       if (i >= 5) 
                       {
                          manager.listener = null;
                       }
                    }
                 } 
                 catch (Exception e) 
                 {
                    // The error is logged and the thread ends without retrying.
                    DataUtils.logException(e, "Panel Image"+"failed to get image from connection url = "+conn.getURL());
                 }
              }
              public final void onFailure(URLConnection conn, int statusCode) 
              {
                 DataUtils.logError("Panel image url connection failed statuscode = "+statusCode);
              }
          };
          request.run();
        }
        else 
        {
          byte[] bytes = manager.cache.read(urlString);
          Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          if (bitmap == null) 
          {
            DataUtils.logError("set Bitmap,bitmap is null");
          }
          manager.bitmaps[index] = bitmap;
          PanelListener listener = manager.listener;
          if (listener != null) 
          {
            listener.onImageLoaded(this.index);
            int i;
            // count the panel images loaded so far
            for (i = 0; i < manager.bitmaps.length - 3 && manager.bitmaps[i] != null; i++);
            // Same rule as the download path: the listener is cleared once slots 0 to 4 hold
            // bitmaps.
            if (i >= 5) 
            {
              manager.listener = null;
            }
          }
        }
      } 
      catch (Exception ex) 
      {
         DataUtils.logException(ex, ex.toString());
      }
   }
}
