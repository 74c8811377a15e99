/*
 * A vertical container holding one full-width, 45-unit-high TabBarContentView, which callers reach
 * through getTabsView to add tabs.
 */
package com.jalvedex.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.jalvedex.core.UiUtils;

public class TabBar extends LinearLayout {

    private TabBarContentView tabsView;
    
    public TabBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        tabsView = new TabBarContentView(context);
        addView(tabsView, new LayoutParams(LayoutParams.FILL_PARENT, UiUtils.rp(45)));
    }

    public TabBarContentView getTabsView() {
        return tabsView;
    }
}
