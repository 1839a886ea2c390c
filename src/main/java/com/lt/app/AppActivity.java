/*
 * Builds the one screen: an AppWebView filling the activity, with JavaScript on, DownloadHandler
 * receiving downloads, a chrome client that hands page file inputs to FileChooser, and a
 * JavaScript object named app whose saveCapture passes the web view to ImageSaver. The start page,
 * setting 1 of App's config, is loaded last, after every hook is attached.
 */
package com.lt.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lt.app.web.DownloadHandler;
import com.lt.app.web.FileChooser;
import com.lt.app.web.ImageSaver;
import com.lt.plugin.BaseActivity;
import com.webview.AppWebView;

/**
 * The start: shows the start page (setting 1) with downloads, file inputs and captures joined.
 */
public class AppActivity extends BaseActivity {
    /**
     * FileChooser's mode for each FileUtils.getFileType: choose, plus a photo for an image, a
     * video (8) for a video and a recording (4) for audio.
     */
    private static final int[] CHOOSER_MODES = {1, 1 | 2, 1 | 8, 1 | 4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppWebView webView = new AppWebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setDownloadListener(new DownloadHandler(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                Intent intent = params.createIntent();
                String[] acceptTypes = params.getAcceptTypes();
                int type = FileUtils.getFileType(FileUtils.createChooserIntent(intent, acceptTypes).getType());
                FileChooser.show(AppActivity.this, CHOOSER_MODES[type], intent, acceptTypes, new FileChooser.Callback() {
                    @Override
                    public void onFilesSelected(Uri[] uris) {
                        filePathCallback.onReceiveValue(uris);
                    }
                });
                // Returning true tells the web view that the app answers the input itself, so the
                // page waits until filePathCallback receives a value.
                return true;
            }
        });
        // A page calls app.saveCapture(includeOverlay, share).
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void saveCapture(final boolean includeOverlay, final boolean share) {
                // JavascriptInterface methods run on a thread of the web view, not the UI thread,
                // so the capture is posted to the UI thread before the view is drawn.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageSaver.saveCapture(webView, includeOverlay, share);
                    }
                });
            }
        }, "app");
        // Interfaces added with addJavascriptInterface show up only in pages loaded afterwards, so
        // loading comes after setup.
        webView.loadUrl(App.getConfig().get(1));
    }
}
