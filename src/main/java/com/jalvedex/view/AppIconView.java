/*
 * Shows an app's icon, loading it only once the app is known to the shared user name cache. setApp
 * either loads the icon URL at once or registers as a cache monitor. onDataStateChanged then loads
 * it when the id appears and returns true only in that case. Clearing the image hides the view
 * entirely.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.DataState;
import com.jalvedex.core.DataStateListener;
import com.jalvedex.core.UserNameCache;

public class AppIconView extends LazyImageView implements DataStateListener {
    private int appId;

    public AppIconView(Context ctx) {
        super(ctx);
    }

    public AppIconView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public AppIconView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public static String composeAppIconUrl(int appId) {
        // For example, appId 42 gives "appicon?id=42", a relative string handed to setImageUrl.
        return "appicon?id=" + appId;
    }

    public int getAppID() {
        return appId;
    }

    @Override
    public boolean onDataStateChanged(DataState state) {
        boolean update = false;
        UserNameCache cache = AppFacade.userNameCache;
        if (cache.contains(appId)) {
            setImageUrl(composeAppIconUrl(appId));
            update = true;
        }
        return update;
    }

    public void setApp(int appId) {
        this.appId = appId;
        UserNameCache cache = AppFacade.userNameCache;
        // Zero means no app: the image is cleared, which hides the view, and monitoring stops.
        if (appId == 0) {
            setImageUrl(null);
            cache.unregisterMonitor(this);
        } else if (cache.contains(appId)) {
            setImageUrl(composeAppIconUrl(appId));
        } else {
            cache.registerMonitor(this);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // GONE rather than INVISIBLE, so a view with no icon takes no space.
        setVisibility((drawable == null) ? GONE : VISIBLE);
    }
}
