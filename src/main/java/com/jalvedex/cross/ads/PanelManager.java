/*
 * Holds shared panel state for a single lazily created instance: the panel JSON entries, an
 * eight-slot bitmap array filled by loader threads, the file cache and an optional listener. Panel
 * images go into the slots matching their array index. The constructor starts button loaders for
 * slots 5 and 6.
 */
package com.jalvedex.cross.ads;

import android.graphics.Bitmap;

import com.jalvedex.cross.cache.FileCache;
import com.jalvedex.cross.panel.PanelListener;

import org.json.JSONObject;

public final class PanelManager
{
   private static PanelManager instance = null;
   JSONObject[] panelData;
   Bitmap[] bitmaps = null;
   FileCache cache = null;
   PanelListener listener = null;
    
   private PanelManager() 
   {
     cache = FileCache.getInstance();
     bitmaps = new Bitmap[8];

     //big button
     loadButtonBitmap("/images/xpromt/images/play-big.png", 5);
     //small button
     loadButtonBitmap("/images/xpromt/images/play-small.png", 6);
   }

   public static PanelManager getInstance() 
   {
     if (instance == null) 
     {
       instance = new PanelManager();
     }
     return instance;
   }

   public final void setListener(PanelListener listener) 
   {
     this.listener = listener;
   }

   public final void loadPanels(JSONObject[] array) 
   {
     panelData = array;
     // One thread per entry; each writes bitmaps[i] when it finishes, in no fixed order.
     for (int i = 0; i < array.length; i++) 
     {
       new PanelImageLoader(this, i).start();
     }
   }

   public final void loadButtonBitmap(String url, int position) 
   {
	  new ButtonImageLoader(this, url, position).start();
   }

   public final Bitmap[] getBitmaps() 
   {
      // Returns the same array the loaders write into, so slots may still be null while they run.
      return bitmaps;
   }

   public final JSONObject[] getArray() 
   {
     return panelData;
   }
}
