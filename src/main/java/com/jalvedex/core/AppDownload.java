package com.jalvedex.core;

/**
 * A download the ad library reports.
 */
public class AppDownload {
}
