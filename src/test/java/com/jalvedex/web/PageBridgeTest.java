package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.view.WebSelectorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** window.Papaya as a page uses it: the test calls the bridge and reads the script sent back. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    static PapayaWebView open(String page) {
        Intent intent = new Intent(AppFacade.getApplicationContext(), WebActivity.class)
                .putExtra(WebActivity.EXTRA_INIT_URL, page).putExtra(WebActivity.EXTRA_REQUIRE_SID, false);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        PapayaWebView webView = activity.getWebViewController().getTopWebView();
        assertNotNull(webView);
        return webView;
    }

    @Test
    public void selectorCallsThePageBackWithTheChoice() {
        PapayaWebView webView = open("static_home");
        webView.getPapayaScript().showSelector("s1", "{\"action\":\"picked\",\"options\":[{\"text\":\"A\",\"value\":\"a\"},{\"text\":\"B\",\"value\":2}]}");
        TestSupport.idle();
        WebSelectorDialog dialog = (WebSelectorDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.getCustomView();
        list.performItemClick(null, 1, 1);
        TestSupport.idle();
        assertEquals("javascript:picked(2)", shadowOf(webView).getLastLoadedUrl());
    }
}
