package com.jalvedex.core;

import android.graphics.drawable.Drawable;

import com.jalvedex.view.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the friends screen. The mutators never fire; callers fire after a change.
 */
public class CardList<T extends Card> extends MonitoredDataBase {
    protected List<T> cards = new ArrayList<T>();
    /** The header buttons, or null. */
    protected List<Action> actions;
    private String name;
    private boolean reserveGroupHeader;

    protected void setName(String name) {
        this.name = name;
    }

    /** Holds the section header back while the list is empty. */
    protected void setReserveGroupHeader(boolean reserve) {
        this.reserveGroupHeader = reserve;
    }

    /** EmptyFriendsList, which never has cards, relies on a list without reserve always showing. */
    public boolean sectionHeaderVisible() {
        return !reserveGroupHeader || size() > 0;
    }

    /** A card already in the list is not added again. */
    public synchronized boolean add(T card) {
        if (card == null || cards.contains(card)) {
            return false;
        }
        return cards.add(card);
    }

    public synchronized T remove(int index) {
        return index >= 0 && index < cards.size() ? cards.remove(index) : null;
    }

    public synchronized boolean remove(T card) {
        return cards.remove(card);
    }

    public synchronized void clear() {
        cards.clear();
    }

    public T get(int index) {
        return cards.get(index);
    }

    public int size() {
        return cards.size();
    }

    public int indexOf(Object card) {
        return cards.indexOf(card);
    }

    public synchronized ArrayList<T> toList() {
        return new ArrayList<T>(cards);
    }

    public Drawable getIcon() {
        return null;
    }

    public CharSequence getLabel() {
        return name;
    }

    public List getActions() {
        return actions;
    }
}
