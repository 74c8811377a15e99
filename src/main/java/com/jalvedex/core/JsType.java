package com.jalvedex.core;

/** The type tag of a JsValue. */
public enum JsType {
    ARRAY, DATA, DATE, FALSE, INTEGER
}
