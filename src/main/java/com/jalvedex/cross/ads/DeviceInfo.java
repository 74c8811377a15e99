package com.jalvedex.cross.ads;

/** The device facts the cross-promotion token request sends. */
final class DeviceInfo {
    static String duid;
    static String device;
    static String mac;

    private DeviceInfo() {
    }
}
