/*
 * Performs a GET request itself over HttpURLConnection and returns the body as a string, or null
 * when the request is skipped, is not HTTP, does not return 200, or fails. intercept stores the
 * MIME type it detects in a field, and wrapResponse falls back to that field when no type is
 * passed, so wrapResponse should follow intercept on the same instance. Subclasses can change the
 * request through shouldIntercept, configure, getMimeFromHeaders and shouldBypassProxy.
 */
package com.quatalor.browsersdk.model;

import android.net.TrafficStats;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.dynatrace.android.callback.Callback;
import com.quatalor.browsersdk.BrowserSDKLogger;
import com.quatalor.browsersdk.FillrContentType;
import com.quatalor.browsersdk.utilities.FillrUtils;
import com.fullstory.FS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FillrBaseRequestInterceptor {
    /**
     * Written only when a response returns 200, so after a failed or non-200 request it still
     * holds the value from an earlier request, or null.
     */
    protected String detectedMimeType;
    /**
     * Used as both the connect and the read timeout, so one request can wait about 20 s in all
     * before it gives up.
     */
    protected static final int TIMEOUT = 10000; // ms
    public String intercept(WebResourceRequest request) {
        if (!shouldIntercept(request)) {
            return null;
        }

        String urlString = request.getUrl().toString();
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String body = null;

        try {
            // Tags the sockets this thread opens, so TrafficStats counts their traffic under the
            // thread id.
            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
            URL url = new URL(urlString);
            URLConnection urlConnection;
            if (shouldBypassProxy()) {
                urlConnection = url.openConnection(Proxy.NO_PROXY);
                Callback.openConnection(urlConnection);
                BrowserSDKLogger.Companion.d("fillr.proxy", "No Proxy " + urlString);
            } else {
                urlConnection = FS.urlconnection_wrapInstance(url.openConnection());
                Callback.openConnection(urlConnection);
                BrowserSDKLogger.Companion.d("fillr.proxy", "Using Proxy " + urlString);
            }

            // URLs with schemes other than http or https open other connection types, and these
            // return null just as a skipped request does.
            if (!(urlConnection instanceof HttpURLConnection)) {
                return null;
            }

            connection = (HttpURLConnection) urlConnection;

            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            configure(connection, request);

            // Only 200 reads a body. Other codes, such as 304 or 404, leave body null.
            if (Callback.getResponseCode(connection) == 200) {
                inputStream = Callback.getInputStream(connection);
                body = FillrUtils.streamToString(inputStream);
                detectedMimeType = getMimeFromHeaders(connection, request, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BrowserSDKLogger.Companion.d(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    BrowserSDKLogger.Companion.d(e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return body;
    }

    protected boolean shouldIntercept(WebResourceRequest request) {
        return request != null &&
                request.getUrl() != null &&
                "GET".equalsIgnoreCase(request.getMethod());
    }

    public WebResourceResponse wrapResponse(String body, String mimeType) {
        // A null or empty mimeType means the type detected by the last successful intercept is
        // used.
        String mime = (mimeType == null || mimeType.isEmpty()) ? getDetectedMimeType() : mimeType;

        if (body == null) return null;

        return new WebResourceResponse(
                mime,
                StandardCharsets.UTF_8.name(),
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))
        );
    }

    protected void configure(HttpURLConnection connection,
                             WebResourceRequest request) throws ProtocolException {
        // Copies the WebView's method and headers onto the connection, so the server sees the same
        // request headers the page sent.
        connection.setRequestMethod(request.getMethod());

        Map<String, String> headers = request.getRequestHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    protected String getMimeFromHeaders(HttpURLConnection connection,
                                        WebResourceRequest request, String body) {
        // Keeps only the media type: "text/html; charset=UTF-8" becomes "text/html". A missing
        // header falls back to the HTML content type.
        String mimeType = (connection == null) ? null : Callback.getHeaderField(connection, "content-type");

        if (mimeType != null) {
            // Drop parameters such as "; charset=UTF-8"
            mimeType = mimeType.split(";")[0];
        }
        if (mimeType == null) {
            mimeType = FillrContentType.HTML_CONTENT.getMime();
        }

        return mimeType;
    }

    protected String getDetectedMimeType() {
        return detectedMimeType;
    }

    /**
     * By default the request goes through the system proxy, wrapped for monitoring. Overriding
     * this to return true opens the connection with Proxy.NO_PROXY instead.
     */
    protected boolean shouldBypassProxy() {
        BrowserSDKLogger.Companion.d("fillr.proxy", "By passing proxy false");
        return false;
    }
}
