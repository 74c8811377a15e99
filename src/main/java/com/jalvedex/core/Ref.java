package com.jalvedex.core;

/** A mutable out-parameter holder. */
public final class Ref<T> {
    public T value;

    public Ref() {
    }
}
