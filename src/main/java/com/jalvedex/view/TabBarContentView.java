/*
 * A horizontal row of TabItem tabs that tracks one focused tab, selects it on click and tells an
 * optional listener. Each tab gets a click listener that records its index when added;
 * setFocusedTab clears every tab's selection before selecting one. Custom drawing order draws the
 * focused tab last so it paints over its neighbours.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvedex.core.UiUtils;

import java.util.ArrayList;

public class TabBarContentView extends LinearLayout {

    public static interface OnTabSelectionListener {
        void onTabSelected(TabBarContentView tabBar, int index);
    }
    
    /**
     * Focuses the clicked tab by its current position in tabs, then reports the index captured
     * when the tab was added.
     */
    final class TabClickListener implements android.view.View.OnClickListener {

        private int index;
        private TabBarContentView owner = TabBarContentView.this;

        private TabClickListener(int i) {
            index = i;
        }

        @Override
        public final void onClick(View v) {
            owner.setFocusedTab(owner.tabs.indexOf(v));
            if (owner.onTabSelectionListener != null) {
                owner.onTabSelectionListener.onTabSelected(owner, index);
            }
        }
    }

    private ArrayList<TabItem> tabs;
    private int focusedTab;
    private OnTabSelectionListener onTabSelectionListener;

    public TabBarContentView(Context context) {
        super(context);
        tabs = new ArrayList<TabItem>();
        focusedTab = 0;
        initTabBar();
    }

    public void addTab(Drawable image, String text) {
        TabItem tabView = new TabItem(getContext());
        tabView.getImageView().setImageDrawable(image);
        tabView.getTextView().setText(text);
        
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, UiUtils.rp(45), 1.0f);
        params.setMargins(0, 0, 0, 0);
        tabView.setLayoutParams(params);
        tabView.setFocusable(true);
        tabView.setClickable(true);
        // The index is the list size before appending, so it equals the tab's position in tabs.
        tabView.setOnClickListener(new TabClickListener(tabs.size()));
        tabs.add(tabView);
        addView(tabView);
    }

    @Override
    public void childDrawableStateChanged(View child) {
        // The size check keeps get from failing before any tab exists; a change in the focused tab
        // forces a redraw because it is painted over the others.
        if (tabs.size() > 0 && child == tabs.get(focusedTab)) {
            invalidate();
        }
        super.childDrawableStateChanged(child);
    }

    // the focused tab is drawn last so it appears on top
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // E.g. with 4 children and focusedTab 1, drawing steps 0–3 map to children 0, 2, 3, 1.
        if (i == childCount - 1) {
            return focusedTab;
        }
        return i >= focusedTab ? i + 1 : i;
    }

    public OnTabSelectionListener getOnTabSelectionListener() {
        return onTabSelectionListener;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public TabItem getTabItem(int i) {
        return tabs.get(i);
    }

    protected void initTabBar() {
        setOrientation(HORIZONTAL);
        setMinimumHeight(UiUtils.rp(45));
        // Required for getChildDrawingOrder to be used at all.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setFocusedTab(int index) {
        // Indices outside the list are ignored and leave the current focus as it is.
        if (index >= 0 && index < tabs.size()) {
            for (TabItem tab : tabs) {
                tab.setSelected(false);
            }
            TabItem tabView = tabs.get(index);
            tabView.setSelected(true);
            focusedTab = index;
        }
    }

    public void setOnTabSelectionListener(
            OnTabSelectionListener l) {
        onTabSelectionListener = l;
    }
}
