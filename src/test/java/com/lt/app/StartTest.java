/*
 * Checks through Robolectric shadows that the webView inherited from AppTest has loaded the start
 * URL with JavaScript enabled, and carries a DownloadHandler download listener, a chrome client
 * and a JavaScript interface named app.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lt.app.web.DownloadHandler;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startShowsTheStartPageWithTheJobsJoined() {
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getDownloadListener() instanceof DownloadHandler);
        assertTrue(shadowOf(webView).getWebChromeClient() != null);
        assertTrue(shadowOf(webView).getJavascriptInterface("app") != null);
    }
}
