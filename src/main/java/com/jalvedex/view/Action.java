package com.jalvedex.view;

import android.graphics.drawable.Drawable;

/**
 * One entry of an actions menu; id tells the handler what to do, data carries its target.
 */
public class Action<T> {
    public int id;
    public Drawable icon;
    public CharSequence label;
    public boolean enabled = true;
    public T data;

    public Action(int id, Drawable icon, CharSequence label) {
        this.id = id;
        this.icon = icon;
        this.label = label;
    }
}
