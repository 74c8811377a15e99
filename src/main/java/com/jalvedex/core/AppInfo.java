package com.jalvedex.core;

/** Static app and host facts. */
public final class AppInfo {
    /** The stored login credential, inside getFilesDir(). */
    public static final String CREDENTIAL_FILE_NAME = "ppy_credential";
    public static String enginePackage;
    public static String secretKeyName;
    public static String regionLabel;

    private AppInfo() {
    }
}
