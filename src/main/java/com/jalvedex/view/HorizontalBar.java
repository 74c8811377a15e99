/*
 * A horizontally scrolling row of tab buttons built from a JSON config, with arrow buttons at each
 * end. refreshWithCtx replaces the buttons with one PushButton per entry of the config's "tabs"
 * array. A tap on a tab passes its index and tab object to a weakly held delegate, while a tap on
 * an arrow scrolls the inner view. Scroll callbacks and every layout pass refresh which arrows
 * show, and the first layout scrolls so the selected tab sits near the middle.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvedex.core.JsonApi;
import com.jalvedex.core.Logger;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HorizontalBar extends RelativeLayout implements View.OnClickListener, HorizontalScrollView.Delegate, JsonConfigurable {
   private JSONObject config;
   private WeakReference<Delegate> delegateRef;
   private LinearLayout buttonContainer;
   private ImageButton leftArrow;
   private ImageButton rightArrow;
   /**
    * Filled in the same order as the "tabs" entries; centerSelected and refreshArrows treat index
    * 0 and the last index as the row's two ends.
    */
   private ArrayList<PushButton> buttons = new ArrayList<PushButton>(10);
   /**
    * Set after the first layout so that centerSelected runs only once for this view.
    */
   private boolean centered = false;
   private HorizontalScrollView scrollView;
   private String viewId;
   
   public HorizontalBar(Context context, AbsoluteLayout.LayoutParams params) {
      super(context);

      setLayoutParams(params);
      setupViews();
   }
   
   /**
    * Scrolls so the first selected button's centre lands in the middle of the scroll view, limited
    * so it does not scroll past the last button. Example: left 300 and width 100 give centre 350;
    * with scroll 0 and width 400, 350 exceeds 200, so the target is 150; with the last button's
    * right edge at 500, 500 minus 150 is 350, under 400, so the target becomes 100. Nothing
    * happens when no button is selected or the centre is already exactly in the middle.
    */
   private void centerSelected() {
      int selectedIdx = -1;
      for (int i = 0; i < buttons.size(); i++) {
         if (buttons.get(i).isSelected()) {
            selectedIdx = i;
            break;
         }
      }
      if (selectedIdx != -1) {
         PushButton button = buttons.get(selectedIdx);
         float btnCenterX = button.getLeft() + button.getWidth() / 2.0f;
         float leftMost = buttons.get(0).getLeft();
         float rightMost = buttons.get(buttons.size() - 1).getRight();
         float scrollViewX = scrollView.getScrollX();
         float scrollViewWidth = scrollView.getWidth();
         if (btnCenterX - scrollViewX > scrollViewWidth / 2.0f) {
            float dstX = btnCenterX - scrollViewWidth / 2.0f;
            if (rightMost - dstX < scrollViewWidth) {
               dstX = rightMost - scrollViewWidth;
            }
            scrollView.smoothScrollTo((int) dstX, 0);
         } else if (btnCenterX - scrollViewX < scrollViewWidth / 2.0f) {
            float dstX = btnCenterX - scrollViewWidth / 2.0f;
            // When scrolling left, a target left of 0 or of the first button falls back to the
            // left edge of the first button.
            if (dstX < 0 || dstX < leftMost) {
               dstX = leftMost;
            }
            scrollView.smoothScrollTo((int) dstX, 0);
         }
      }
   }
   
   /**
    * The left arrow shows whenever the view is scrolled at all; the right arrow shows while the
    * last button's right edge lies beyond the visible width. Example: right edge 600, scroll 250
    * and width 400 give 350, within 400, so the right arrow hides. With no buttons, the right
    * arrow stays hidden.
    */
   private void refreshArrows() {
      int scrollViewX = scrollView.getScrollX();
      if (scrollViewX == 0) {
         leftArrow.setVisibility(View.GONE);
      } else {
         leftArrow.setVisibility(View.VISIBLE);
      }
      if (buttons.size() > 0) {
         float rightMostX = buttons.get(buttons.size() - 1).getRight();
         float rightX = rightMostX - scrollViewX;
         if (rightX > scrollView.getWidth()) {
            rightArrow.setVisibility(View.VISIBLE);
         } else {
            rightArrow.setVisibility(View.GONE);
         }
      } else {
         rightArrow.setVisibility(View.GONE);
      }
   }
   
   /**
    * The null check on scrollView means the children are built only once. The arrows are added
    * after the scroll view so they draw on top of it at each end.
    */
   private void setupViews() {
      if (scrollView == null) {
         scrollView = new HorizontalScrollView(getContext());
         scrollView.setDelegate(this);
         scrollView.setHorizontalScrollBarEnabled(false);
         scrollView.setFadingEdgeLength(10);
         scrollView.setHorizontalFadingEdgeEnabled(true);
         
         leftArrow = new ImageButton(getContext());
         rightArrow = new ImageButton(getContext());
         
         leftArrow.setImageDrawable(getContext().getResources().getDrawable(ResourceIds.drawableID("hori_arrow_l")));
         leftArrow.setBackgroundColor(Color.TRANSPARENT);
         rightArrow.setImageDrawable(getContext().getResources().getDrawable(ResourceIds.drawableID("hori_arrow_r")));
         rightArrow.setBackgroundColor(Color.TRANSPARENT);
         
         buttonContainer = new LinearLayout(getContext());
         buttonContainer.setBackgroundColor(Color.TRANSPARENT);
         
         scrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
         scrollView.addView(buttonContainer);
         
         LayoutParams llp;
         
         // These arrow sizes are raw pixels, not passed through UiUtils.rp like the other sizes.
         llp = new LayoutParams(34, 36);
         llp.addRule(ALIGN_PARENT_LEFT);
         llp.addRule(CENTER_VERTICAL);
         leftArrow.setLayoutParams(llp);
         leftArrow.setOnClickListener(this);
         
         llp = new LayoutParams(34, 36);
         llp.addRule(ALIGN_PARENT_RIGHT);
         llp.addRule(CENTER_VERTICAL);
         rightArrow.setLayoutParams(llp);
         rightArrow.setOnClickListener(this);
         
         addView(scrollView);
         addView(leftArrow);
         addView(rightArrow);
      }
   }
   
   public Delegate getDelegate() {
      // Because the delegate is held weakly, this returns null once it has been collected, and tab
      // taps are then ignored.
      return delegateRef != null ? delegateRef.get() : null;
   }
   
   public String getViewId() {
      return viewId;
   }

   @Override
   public void onClick(View v) {
      // Arrow taps go to the scroll view's arrowScroll. Any other clicked view is taken as a tab
      // button, and its index in buttons picks the matching entry from the config's "tabs".
      if (v == leftArrow) {
         scrollView.arrowScroll(View.FOCUS_LEFT);
      } else if (v == rightArrow) {
         scrollView.arrowScroll(View.FOCUS_RIGHT);
      } else {
         Delegate delegate = getDelegate();
         if (delegate != null) {
            int idx = buttons.indexOf(v);
            delegate.barButtonClicked(this, idx, JsonApi.getJsonObject(JsonApi.getJsonArray(config, "tabs"), idx));
         }
      }
   }
   
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // The arrows depend on laid-out positions, so they are refreshed after each layout; centring
      // also needs laid-out button positions, so it waits for the first layout.
      super.onLayout(changed, l, t, r, b);
      
      refreshArrows();
      if (!centered) {
         centerSelected();
         centered = true;
      }
   }
   
   @Override
   public void refreshWithCtx(JSONObject config) {
      this.config = config;
      for (int i = 0; i < buttons.size(); i++) {
         PushButton button = buttons.get(i);
         button.setOnClickListener(null);
         UiUtils.removeFromSuperView(button);
      }
      buttons.clear();
      
      JSONArray buttonCfgs = JsonApi.getJsonArray(this.config, "tabs");
      if (buttonCfgs != null) {
         for (int i = 0; i < buttonCfgs.length(); i++) {
            try {
               JSONObject buttonCfg = buttonCfgs.getJSONObject(i);
               PushButton button;
               // The first entry gets the left-end images and the last gets the right-end images;
               // a single entry takes the left-end images because i == 0 is tested first.
               if (i == 0) {
                  button = new PushButton(getContext(), ResourceIds.drawableID("hori_btn_left"),
                        ResourceIds.drawableID("hori_btn_hover_left"));
               } else if (i == buttonCfgs.length() - 1) {
                  button = new PushButton(getContext(), ResourceIds.drawableID("hori_btn_right"),
                        ResourceIds.drawableID("hori_btn_hover_right"));
               } else {
                  button = new PushButton(getContext(), ResourceIds.drawableID("hori_btn"), ResourceIds.drawableID("hori_btn_hover"));
               }
               button.setText(JsonApi.getJsonString(buttonCfg, "text"));
               button.setTextColor(Color.BLACK);
               button.setTypeface(Typeface.DEFAULT_BOLD);
               button.setGravity(Gravity.CENTER_VERTICAL);
               button.setPadding(UiUtils.rp(10), UiUtils.rp(6), UiUtils.rp(10), UiUtils.rp(10));
               // Only an "active" value of 1 selects a button. Several entries may be selected at
               // once, and centerSelected then uses the first.
               if (JsonApi.getJsonInt(buttonCfg, "active") == 1) {
                  button.setSelected(true);
               }
               
               LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
               // Leaves a 1-pixel gap between adjacent buttons.
               llp.rightMargin = 1;
               button.setLayoutParams(llp);
               
               buttonContainer.addView(button);
               button.setOnClickListener(this);
               buttons.add(button);
            } catch (Exception e) {
               Logger.w(e, "Failed to config with ctx");
            }
         }
      }
   }
   
   @Override
   public void scrollChanged(int l, int t, int oldL, int oldT) {
      refreshArrows();
   }
   
   /**
    * Selects only the button at idx; an index out of range deselects all of them.
    */
   public void setActiveButton(int idx) {
      for (int i = 0; i < buttons.size(); i++) {
         buttons.get(i).setSelected(idx == i);
      }
   }
   
   public void setDelegate(Delegate delegate) {
      // Passing null clears the reference, so getDelegate returns null.
      if (delegate == null) {
         this.delegateRef = null;
      } else {
         this.delegateRef = new WeakReference<Delegate>(delegate);
      }
   }
   
   public void setViewId(String viewId) {
      this.viewId = viewId;
   }

   public interface Delegate {
      void barButtonClicked(HorizontalBar horizontalBar, int idx, JSONObject buttonJson);
   }
}
