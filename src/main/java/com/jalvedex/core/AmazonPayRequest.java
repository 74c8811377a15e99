/*
 * Mutable bean for one payment: the endpoint URL and the four form values that AmazonPayTask
 * posts, each null until its setter is called.
 */
package com.jalvedex.core;

import java.net.URL;

/**
 * The values an Amazon payment sends to its endpoint.
 */
public class AmazonPayRequest {
    /**
     * While this stays null, AmazonPayTask skips the connection and reports a failed payment.
     */
    private URL url;
    private String callerReference;
    private String senderTokenId;
    /**
     * Held as text, so the amount goes into the form exactly as it was set, with no number
     * formatting.
     */
    private String transactionAmount;
    private String currencyCode;

    public AmazonPayRequest() {
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getCallerReference() {
        return callerReference;
    }

    public void setCallerReference(String callerReference) {
        this.callerReference = callerReference;
    }

    public String getSenderTokenId() {
        return senderTokenId;
    }

    public void setSenderTokenId(String senderTokenId) {
        this.senderTokenId = senderTokenId;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
