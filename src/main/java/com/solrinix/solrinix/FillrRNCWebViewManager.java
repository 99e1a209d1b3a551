package com.solrinix.solrinix;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.quatalor.browsersdk.Fillr;

import java.util.HashMap;
import java.util.Map;

/**
 * The web view behind the Fillr views: each WebView it creates is handed to the Fillr SDK, and
 * shows the page given by the `source` prop ({uri, headers} or {html, baseUrl}).
 */
public class FillrRNCWebViewManager extends SimpleViewManager<WebView> {
    protected static final String REACT_CLASS = "FillrRNCWebView";

    private final FillrWebViewConfig webViewConfig;

    public FillrRNCWebViewManager() {
        this(webView -> { });
    }

    public FillrRNCWebViewManager(FillrWebViewConfig webViewConfig) {
        this.webViewConfig = webViewConfig;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        WebView webView = new WebView(reactContext);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webViewConfig.configWebView(webView);
        // Registered here, not in addEventEmitters, which subclasses replace whole.
        Fillr.getInstance().trackWebView(webView, getFillrProxyOptions());
        return webView;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView webView) {
        webView.setWebViewClient(new FillrRNCWebViewClient());
    }

    @Override
    public void onDropViewInstance(WebView webView) {
        super.onDropViewInstance(webView);
        Fillr.getInstance().untrackWebView(webView);
        webView.destroy();
    }

    @ReactProp(name = "source")
    public void setSource(WebView webView, ReadableMap source) {
        if (source == null) {
            return;
        }
        if (source.hasKey("html")) {
            String baseUrl = source.hasKey("baseUrl") ? source.getString("baseUrl") : "about:blank";
            webView.loadDataWithBaseURL(baseUrl, source.getString("html"), "text/html", "UTF-8", null);
        } else if (source.hasKey("uri")) {
            String url = source.getString("uri");
            Map<String, String> headers = new HashMap<>();
            if (source.hasKey("headers")) {
                ReadableMap given = source.getMap("headers");
                for (ReadableMapKeySetIterator keys = given.keySetIterator(); keys.hasNextKey(); ) {
                    String key = keys.nextKey();
                    headers.put(key, given.getString(key));
                }
            }
            setUserAgentForUrl(webView, url);
            webView.loadUrl(url, headers);
        }
    }

    /**
     * Called before each URL loads. The base keeps the web view's user agent.
     */
    protected void setUserAgentForUrl(WebView webView, String url) {
    }

    /**
     * The device's own web view user agent, in its mobile form.
     */
    protected String getDeviceSpecificMobileUserAgent(Context context) {
        String userAgent = WebSettings.getDefaultUserAgent(context);
        return userAgent.contains("Mobile") ? userAgent : userAgent + " Mobile";
    }

    /**
     * How the Fillr SDK treats this view's traffic: 0, no proxy.
     */
    protected int getFillrProxyOptions() {
        return 0;
    }

    protected static class FillrRNCWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            Fillr.getInstance().onPageFinished(webView);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // A page with a certificate error is not shown.
            handler.cancel();
        }
    }
}
