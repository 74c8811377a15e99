package com.jalvedex.cross.ads;

/** The device facts the cross-promotion token request sends. */
final class DeviceInfo {
    static String duid;
    // "" rather than null: the token signature joins them as text
    static String device = "";
    static String mac = "";

    private DeviceInfo() {
    }
}
