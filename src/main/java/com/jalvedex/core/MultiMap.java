package com.jalvedex.core;

import java.util.HashMap;

/** A map from a key to a GarbageList of values. */
public final class MultiMap<K, V> {
    private final HashMap<K, GarbageList<V>> map = new HashMap<K, GarbageList<V>>();

    public MultiMap() {
    }

    public void put(K key, V value) {
        GarbageList<V> list = map.get(key);
        if (list == null) {
            list = new GarbageList<V>();
            map.put(key, list);
        }
        list.add(value);
    }

    public GarbageList<V> getList(K key) {
        return map.get(key);
    }

    /** Removes value from key's list, and the list once it is empty. */
    public void remove(K key, V value) {
        GarbageList<V> list = map.get(key);
        if (list != null) {
            list.remove(value);
            if (list.isEmpty()) {
                map.remove(key);
            }
        }
    }
}
