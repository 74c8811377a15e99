/*
 * Holds elements through weak references, so listing an element does not keep it alive. Iteration,
 * removal and trimming all walk the same ArrayList of references. Collected entries stay in the
 * list, and count toward isEmpty, until trimGarbage or the iterator's remove drops them.
 */
package com.jalvedex.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of weakly held elements. The iterator gives null for a collected entry; trimGarbage
 * drops those.
 */
public final class GarbageList<E> implements Iterable<E> {
    private final ArrayList<WeakReference<E>> items = new ArrayList<WeakReference<E>>();

    public void add(E e) {
        items.add(new WeakReference<E>(e));
    }

    /** Removes the entry holding an element equal to o. */
    public boolean remove(Object o) {
        for (Iterator<WeakReference<E>> it = items.iterator(); it.hasNext();) {
            // Collected entries are skipped; only the first live element equal to o is removed.
            E e = it.next().get();
            if (e != null && e.equals(o)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void trimGarbage() {
        for (Iterator<WeakReference<E>> it = items.iterator(); it.hasNext();) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }

    public Iterator<E> iterator() {
        final Iterator<WeakReference<E>> it = items.iterator();
        return new Iterator<E>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public E next() {
                // Returns null for an entry whose element has been collected, so callers must
                // check each value.
                return it.next().get();
            }

            public void remove() {
                it.remove();
            }
        };
    }
}
