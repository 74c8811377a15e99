/*
 * Payment step as a Runnable: run does the network work on whatever thread calls it and only then
 * posts a single UI step, which hides the mask on every outcome; send turns the request into a
 * URL-encoded form, posts it and reduces the reply to a yes or no.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.net.Uri;

import com.jalvedex.view.MaskLoadingView;

import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends an Amazon payment to its endpoint on the calling thread, then hides the mask on the main
 * thread. Only a 200 reply counts as paid; it closes the activity with RESULT_OK. Anything else,
 * a missing endpoint included, is reported as a failed payment.
 */
public class AmazonPayTask implements Runnable {
    private AmazonPayRequest request;
    private MaskLoadingView loadingView;
    private Activity activity;

    public AmazonPayTask(AmazonPayRequest request, MaskLoadingView loadingView, Activity activity) {
        this.request = request;
        this.loadingView = loadingView;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The && short-circuits, so send never runs with a null URL.
        final boolean paid = request.getUrl() != null && send();
        UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(android.view.View.GONE);
                if (paid) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    ActivityLauncher.showInfo(AppFacade.getString("toast_failpay"));
                }
            }
        });
    }

    private boolean send() {
        HttpURLConnection connection = null;
        try {
            // Uri.Builder percent-encodes each value, giving a body such as
            // callerReference=a&senderTokenId=b&transactionAmount=1.00&currencyCode=USD.
            String body = new Uri.Builder().appendQueryParameter("callerReference", request.getCallerReference())
                    .appendQueryParameter("senderTokenId", request.getSenderTokenId())
                    .appendQueryParameter("transactionAmount", request.getTransactionAmount())
                    .appendQueryParameter("currencyCode", request.getCurrencyCode()).build().getEncodedQuery();
            connection = (HttpURLConnection) request.getUrl().openConnection();
            // Enabling output makes HttpURLConnection send a POST instead of a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(StringUtils.getBytes(body));
            out.close();
            // Any other status, e.g. 201 or 500, counts as unpaid.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            // Any exception on the way, from opening the connection to reading the status, is
            // logged and reported as unpaid rather than thrown from run.
            Logger.w(e, "Failed to send payment");
            return false;
        } finally {
            // Disconnects on every path once a connection was opened, success or failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
