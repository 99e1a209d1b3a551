/*
 * Hook given to web view managers for applying custom WebView settings.
 */
package com.solrinix.solrinix;

import android.webkit.WebView;

public interface FillrWebViewConfig {
    public void configWebView(WebView webView);
}
