/*
 * Holds a caller's list of Float values by reference in a public field.
 */
package com.jalvedex.core;

import java.util.ArrayList;

public final class FloatList {
    public ArrayList<Float> values;

    public FloatList(ArrayList<Float> values, int start) {
        this.values = values;
    }
}
