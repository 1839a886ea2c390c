package com.webview;

/**
 * The web view's download callback, as the app's classes implement it.
 */
public interface DownloadListener extends android.webkit.DownloadListener {
}
