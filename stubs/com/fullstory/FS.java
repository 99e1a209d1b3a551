// Stand-in for FullStory's session-recording agent (com.fullstory.FS), which no registry serves:
// its logging calls go to android.util.Log and its instrumentation wrappers hand their argument through.
package com.fullstory;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.net.URLConnection;

public final class FS {
    private FS() {}

    public static void log_d(String tag, String message) { Log.d(tag, message); }

    public static void log_w(String tag, String message) { Log.w(tag, message); }

    public static void log_w(String tag, String message, Throwable error) { Log.w(tag, message, error); }

    public static void log_e(String tag, String message) { Log.e(tag, message); }

    public static void log_e(String tag, String message, Throwable error) { Log.e(tag, message, error); }

    public static void setWebViewClient(WebView webView, WebViewClient client) { webView.setWebViewClient(client); }

    public static URLConnection urlconnection_wrapInstance(URLConnection connection) { return connection; }
}
