package com.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

public class AppWebView extends WebView {
    public AppWebView(Context context) {
        super(context);
    }

    /**
     * What shows: the web view alone, or with includeOverlay the activity's whole content.
     */
    public Bitmap capture(boolean includeOverlay) {
        // android.R.id.content holds all of the activity's views, so views drawn over the web view
        // appear in the capture too.
        View view = includeOverlay ? getRootView().findViewById(android.R.id.content) : this;
        // A view not yet laid out has width or height 0, and createBitmap throws for a zero size.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }
}
