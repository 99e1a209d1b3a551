package com.quatalor.browsersdk.model;

import android.webkit.WebView;

/**
 * A web view the SDK works on.
 */
public class FillrWebView {
    private final WebView webView;

    public FillrWebView(WebView webView) {
        this.webView = webView;
    }

    public Object getWebView() {
        return webView;
    }
}
