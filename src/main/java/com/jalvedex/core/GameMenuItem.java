/*
 * Menu entry holding a title, an optional ObjNative action and icon, and child entries. An entry
 * counts as a submenu only while it has at least one child.
 */
package com.jalvedex.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalvedex.game.ObjNative;

import java.util.Vector;

public final class GameMenuItem {
    private String title;
    private ObjNative action;
    private Vector<GameMenuItem> subMenus = new Vector<>();
    private Bitmap icon;

    public GameMenuItem(String title) {
        this.title = title;
    }

    public GameMenuItem(String title, ObjNative action, Bitmap icon) {
        this.title = title;
        this.action = action;
        this.icon = icon;
    }

    /**
     * Appends a child entry with no icon.
     */
    public final void addSubMenu(String title, ObjNative action) {
        GameMenuItem menuItem = new GameMenuItem(title, action, null);
        this.subMenus.add(menuItem);
    }

    /**
     * Recycles the icon bitmap and drops all children. After this the entry no longer reports
     * itself as a submenu.
     */
    public final void clean() {
        if (this.icon != null)
            this.icon.recycle();
        if (this.subMenus.size() > 0)
            this.subMenus.clear();
    }

    public final ObjNative getAction() {
        return this.action;
    }

    /**
     * Wraps the current bitmap in a new drawable on each call.
     */
    public final Drawable getIcon() {
        return new BitmapDrawable(this.icon);
    }

    /**
     * Returns the live vector, so callers' changes alter this menu.
     */
    public final Vector<GameMenuItem> getSubs() {
        return this.subMenus;
    }

    public final String getTitle() {
        return this.title;
    }

    public final boolean isSubMenu() {
        return (this.subMenus != null) && (this.subMenus.size() > 0);
    }

    public final void setAction(ObjNative action) {
        this.action = action;
    }

    public final void setIcon(Bitmap icon) {
        this.icon = icon;
    }
}
