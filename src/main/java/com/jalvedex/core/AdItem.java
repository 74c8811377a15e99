package com.jalvedex.core;

/**
 * A featured app as the ad library reports it.
 */
public class AdItem {
}
