package com.quatalor.browsersdk;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.fullstory.FS;
import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.browsersdk.model.FillrCartInformationExtraction;
import com.quatalor.browsersdk.model.FillrIntentBuilder;
import com.quatalor.browsersdk.model.FillrMapping;
import com.quatalor.browsersdk.model.FillrWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The autofill SDK's entry point. It keeps the integrator's config, the fill mode, the listeners
 * and the web view it works on. A fill collects the page's form fields through a JavaScript
 * interface, has the mapping service map each field to a profile path, hands the mapping to the
 * profile-data listener, and writes the mapped profile values into the page.
 */
public class Fillr {
    private static final String TAG = "Fillr";
    /** The name under which the page's scripts reach the SDK. */
    static final String JAVASCRIPT_INTERFACE = "FillrBridge";
    /** The mapping service; the system property points it elsewhere (e.g. at a local stand-in). */
    public static final String MAPPING_ENDPOINT_PROPERTY = "quatalor.mapping.endpoint";
    public static final String DEFAULT_MAPPING_ENDPOINT = "https://schema.vendor.example/v5/mappings";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** Collects every form field of the page and hands them to the SDK. */
    private static final String COLLECT_FIELDS_SCRIPT = "(function(){var f=[];"
        + "document.querySelectorAll('input,select,textarea').forEach(function(e){"
        + "f.push({id:e.id||'',name:e.name||'',type:e.type||'',autocomplete:e.getAttribute('autocomplete')||'',"
        + "placeholder:e.getAttribute('placeholder')||''});});"
        + JAVASCRIPT_INTERFACE + ".onFormFields(JSON.stringify(f));})()";
    /** Reports a cart that the page describes as JSON-LD (an Order or a ShoppingCart). */
    private static final String EXTRACT_CART_SCRIPT = "(function(){"
        + "document.querySelectorAll('script[type=\"application/ld+json\"]').forEach(function(s){"
        + "try{var d=JSON.parse(s.textContent);if(d['@type']==='Order'||d['@type']==='ShoppingCart'){"
        + JAVASCRIPT_INTERFACE + ".onCart(JSON.stringify(d));}}catch(e){}});})()";

    public enum BROWSER_TYPE { WEB_KIT }

    public enum FillMode { HEADLESS }

    public interface FillrProfileDataListener {
        void onFormDetected(FillrWebView fillrWebView, FillrMapping fillrMapping);
    }

    private static final Fillr instance = new Fillr();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    private FillrConfig config;
    private Activity parentActivity;
    private FillrBrowserProperties browserProperties;
    private FillMode fillMode;
    private boolean cartInformationExtractionEnabled;
    private FillrCartInformationExtraction.FillrCartInformationExtractionListener cartListener;
    private FillrProfileDataListener profileDataListener;
    private FillrWebView fillrWebView;

    public static Fillr getInstance() {
        return instance;
    }

    public void initialise(FillrConfig config, Activity parentActivity, BROWSER_TYPE browserType,
            FillrBrowserProperties browserProperties) {
        this.config = config;
        this.parentActivity = parentActivity;
        this.browserProperties = browserProperties;
    }

    public FillrBrowserProperties getBrowserProps() {
        return browserProperties;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public String getDeveloperKey() {
        return config != null ? config.getDevKey() : null;
    }

    public FillrIntentBuilder getIntentBuilder() {
        return new FillrIntentBuilder(parentActivity);
    }

    /** Requests go through the device's proxy settings; no global TLS proxy is used. */
    public boolean isGlobalTlsProxyEnabled() {
        return false;
    }

    public void setFillMode(FillMode fillMode) {
        this.fillMode = fillMode;
    }

    public void setCartInformationExtractionEnabled(boolean enabled) {
        cartInformationExtractionEnabled = enabled;
    }

    public void setCartInformationExtractionListener(FillrCartInformationExtraction.FillrCartInformationExtractionListener listener) {
        cartListener = listener;
    }

    public void profileDataListener(FillrProfileDataListener listener) {
        profileDataListener = listener;
    }

    public FillrWebView getFillrWebView() {
        return fillrWebView;
    }

    /**
     * Makes this web view the one the SDK works on, and gives its pages the SDK's JavaScript
     * interface. A non-zero proxyOptions marks a view whose traffic goes through the SDK's proxy.
     */
    public void trackWebView(WebView webView, int proxyOptions) {
        FS.log_d(TAG, "tracking web view, proxy options " + proxyOptions);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PageInterface(webView), JAVASCRIPT_INTERFACE);
        fillrWebView = new FillrWebView(webView);
    }

    public void untrackWebView(WebView webView) {
        if (fillrWebView != null && fillrWebView.getWebView() == webView) {
            fillrWebView = null;
        }
    }

    /** Starts form detection in the page; the profile-data listener hears of the form. */
    public void triggerFill(WebView webView) {
        webView.evaluateJavascript(COLLECT_FIELDS_SCRIPT, null);
    }

    /** Runs cart extraction on each loaded page while it is enabled. */
    public void onPageFinished(WebView webView) {
        if (cartInformationExtractionEnabled) {
            webView.evaluateJavascript(EXTRACT_CART_SCRIPT, null);
        }
    }

    /** Writes the mapping's profile values into the page's fields. */
    public void performAutofillOnWebView(FillrWebView fillrWebView, FillrMapping fillrMapping) {
        JSONArray values = new JSONArray();
        try {
            for (FillrMapping.Field field : fillrMapping.getFilledFields()) {
                values.put(new JSONObject().put("id", field.id).put("name", field.name).put("value", field.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String script = "(function(v){v.forEach(function(f){"
            + "var e=(f.id&&document.getElementById(f.id))||(f.name&&document.getElementsByName(f.name)[0]);"
            + "if(e){e.value=f.value;e.dispatchEvent(new Event('input',{bubbles:true}));"
            + "e.dispatchEvent(new Event('change',{bubbles:true}));}});})(" + values + ")";
        ((WebView) fillrWebView.getWebView()).evaluateJavascript(script, null);
    }

    /**
     * The SDK looks at an SSL error first; it accepts none, so it leaves the error to the web
     * view's own handling (false).
     */
    public boolean onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        FS.log_w(TAG, "SSL error " + error.getPrimaryError() + " on " + error.getUrl());
        return false;
    }

    /** Asks the mapping service for each field's profile path; the answer reaches the listener on the main thread. */
    private void mapFields(final WebView webView, JSONArray fields) throws JSONException {
        if (config == null || profileDataListener == null) {
            FS.log_w(TAG, "form detected before initialise or without a profile listener");
            return;
        }
        JSONObject payload = new JSONObject().put("devKey", config.getDevKey())
            .put("secretKey", config.getSecretKey()).put("fields", fields);
        Request request = new Request.Builder()
            .url(System.getProperty(MAPPING_ENDPOINT_PROPERTY, DEFAULT_MAPPING_ENDPOINT))
            .post(RequestBody.create(payload.toString(), JSON))
            .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FS.log_e(TAG, "mapping request failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        FS.log_e(TAG, "mapping request refused: HTTP " + answer.code());
                        return;
                    }
                    JSONArray mapped = new JSONObject(answer.body().string()).getJSONArray("fields");
                    List<FillrMapping.Field> result = new ArrayList<>();
                    for (int i = 0; i < mapped.length(); i++) {
                        JSONObject field = mapped.getJSONObject(i);
                        result.add(new FillrMapping.Field(field.optString("id"), field.optString("name"),
                            field.isNull("path") ? null : field.getString("path")));
                    }
                    final FillrMapping mapping = new FillrMapping(result);
                    mainHandler.post(() -> {
                        if (profileDataListener != null) {
                            profileDataListener.onFormDetected(new FillrWebView(webView), mapping);
                        }
                    });
                } catch (JSONException e) {
                    FS.log_e(TAG, "unreadable mapping answer", e);
                }
            }
        });
    }

    /** What the page's scripts call. They run on the web view's own thread: work moves to the main thread. */
    private final class PageInterface {
        private final WebView webView;

        PageInterface(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void onFormFields(final String fieldsJson) {
            mainHandler.post(() -> {
                try {
                    mapFields(webView, new JSONArray(fieldsJson));
                } catch (JSONException e) {
                    FS.log_e(TAG, "unreadable form fields", e);
                }
            });
        }

        @JavascriptInterface
        public void onCart(final String cartJson) {
            mainHandler.post(() -> {
                if (cartInformationExtractionEnabled && cartListener != null) {
                    cartListener.onCartDetected(webView, new FillrCartInformationExtraction.FillrCartInformation(cartJson));
                }
            });
        }
    }
}
