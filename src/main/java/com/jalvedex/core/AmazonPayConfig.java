package com.jalvedex.core;

/**
 * Values of the Amazon payment under way; while endpointUrl is unset a payment can only fail.
 */
public class AmazonPayConfig {
    public static String endpointUrl;
    public static String callerReference;
    public static String transactionAmount;
}
