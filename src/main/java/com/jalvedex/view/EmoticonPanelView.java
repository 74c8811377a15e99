/*
 * Shows a fixed grid of emoticon images and reports taps on them. The constructor sets spacing and
 * column width and installs an adapter whose cells each load the drawable named "e" followed by
 * the cell position. A tap passes that same position, plus the text Emoticons.getEmoticonString
 * returns for it, to the delegate if one is set, so the position links image, index and text.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.Emoticons;
import com.jalvedex.core.UiUtils;

public class EmoticonPanelView extends GridView implements AdapterView.OnItemClickListener {
   /**
    * Held strongly; while it is null, taps are ignored.
    */
   private Delegate delegate;
   
   public EmoticonPanelView(Context context) {
      super(context);
      
      setPadding(UiUtils.rp(10), UiUtils.rp(10), UiUtils.rp(10), UiUtils.rp(10));
      setVerticalSpacing(UiUtils.rp(10));
      setHorizontalSpacing(UiUtils.rp(10));
      setColumnWidth(UiUtils.rp(32));
      // With AUTO_FIT columns and STRETCH_COLUMN_WIDTH, the grid fits as many 32-unit columns as
      // the width allows and spreads the leftover space across them.
      setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
      setGravity(Gravity.BOTTOM);
      setNumColumns(GridView.AUTO_FIT);
      
      setAdapter(new IconAdapter(context));
      setOnItemClickListener(this);
   }
   
   public Delegate getDelegate() {
      return delegate;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Delegate delegate = getDelegate();
      if (delegate != null) {
         delegate.onEmoticonSelected(this, position, Emoticons.getEmoticonString(position));
      }
   }
   
   public void setDelegate(Delegate delegate) {
      this.delegate = delegate;
   }

   public static interface Delegate {
      void onEmoticonSelected(EmoticonPanelView emoticonPanelView, int idx, String text);
   }
   
   public static class IconAdapter extends BaseAdapter {
      private Context context;

      public IconAdapter(Context context) {
         this.context = context;
      }

      @Override
      public int getCount() {
         // The grid always shows 42 cells, positions 0 through 41.
         return 42;
      }

      @Override
      public Object getItem(int position) {
         // No item object is kept; the position is used instead, as onItemClick does.
         return null;
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         ImageView imageView;
         // A recycled view is reused as it is, so only new views get the 32-unit size and 2-unit
         // padding; every view still gets its drawable replaced below.
         if (convertView == null) {
            imageView = new ImageView(this.context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(UiUtils.rp(32), UiUtils.rp(32)));
            imageView.setAdjustViewBounds(false);
            imageView.setPadding(UiUtils.rp(2), UiUtils.rp(2), UiUtils.rp(2), UiUtils.rp(2));
         } else {
            imageView = (ImageView) convertView;
         }
         imageView.setImageDrawable(AppFacade.getDrawable("e" + position));
         return imageView;
      }
   }
}
