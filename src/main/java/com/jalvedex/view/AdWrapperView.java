package com.jalvedex.view;

/**
 * Holds the gate for every Tapjoy call: while false, the offer wall is never asked for.
 */
public class AdWrapperView {
	public static boolean runTapjoyInstance = false;
}
