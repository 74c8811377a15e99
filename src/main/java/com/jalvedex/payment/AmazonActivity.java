/*
 * Shows a web page whose URL comes from a UrlLoader polled by a UrlLoadThread started in onCreate.
 * That thread writes url and LOAD_CALL_COUNT.
 */
package com.jalvedex.payment;

import android.os.Bundle;

import com.jalvedex.core.UrlLoader;
import com.jalvedex.web.ExternalWebActivity;

import java.util.HashMap;

public class AmazonActivity extends ExternalWebActivity {

    String url;
    int LOAD_CALL_COUNT;

    public AmazonActivity() {
        new HashMap<String, String>();
        LOAD_CALL_COUNT = 0;
    }

    public void initAmazon() {
        UrlLoader urlLoader = new UrlLoader();
        new UrlLoadThread(this, urlLoader).start();
    }

    @Override
    public void onCreate(Bundle intent) {
        super.onCreate(intent);
        initAmazon();
    }
}
