package com.jalvedex.core;

/** Something that drops its state when its owner is torn down. */
public interface Clearable {
    void clear();
}
