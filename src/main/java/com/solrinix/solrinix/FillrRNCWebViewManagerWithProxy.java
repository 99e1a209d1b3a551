/*
 * Web view manager registered under its own React name that turns on the proxy option. It gives
 * each web view a device-specific mobile user agent and installs a client that lets Fillr handle
 * SSL errors before the default handling.
 */
package com.solrinix.solrinix;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.quatalor.browsersdk.Fillr;
import com.fullstory.FS;

@ReactModule(name = FillrRNCWebViewManagerWithProxy.REACT_CLASS)
public class FillrRNCWebViewManagerWithProxy extends FillrRNCWebViewManager {
    protected static final String REACT_CLASS = "FillrRNCWebViewWithProxy";

    public FillrRNCWebViewManagerWithProxy() {
        super();
    }
    public FillrRNCWebViewManagerWithProxy(FillrWebViewConfig webViewConfig) {
        super(webViewConfig);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected void setUserAgentForUrl(WebView webView, String url) {
        String userAgent = getDeviceSpecificMobileUserAgent(webView.getContext());
        webView.getSettings().setUserAgentString(userAgent);
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView webView) {
        // Super is not called, so this client, installed through FS.setWebViewClient, is the only
        // setup done here.
        FS.setWebViewClient(webView, new FillrRNCWebViewClientWithProxySSL());
    }

    @Override
    protected int getFillrProxyOptions() {
        return 1;
    }

    protected static class FillrRNCWebViewClientWithProxySSL extends FillrRNCWebViewClient {

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // If Fillr reports that it handled the error, the parent handler is skipped so the
            // error is not processed twice.
            if (Fillr.getInstance().onReceivedSslError(webView, handler, error)) {
                return;
            }
            super.onReceivedSslError(webView, handler, error);
        }

    }

}
