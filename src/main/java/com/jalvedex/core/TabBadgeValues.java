package com.jalvedex.core;

/** Badge texts of the SDK tabs; nothing shows tabs yet. */
public class TabBadgeValues {
    public TabBadgeValues() {
    }
}
