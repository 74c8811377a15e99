package com.jalvedex.core;

/** Property-list parsing; only its listener type is named. */
public class PListParser {

    public interface ParseListener {
    }
}
