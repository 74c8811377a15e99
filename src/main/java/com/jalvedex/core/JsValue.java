package com.jalvedex.core;

/** Base of the script value classes; only carries the type tag. */
public abstract class JsValue {
    private JsType type;

    protected JsValue() {
    }

    protected void setType(JsType type) {
        this.type = type;
    }
}
