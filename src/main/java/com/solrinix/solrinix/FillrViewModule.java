/*
 * Native module that drives Fillr autofill from JavaScript. The constructor initialises
 * FillrApplication with the React context. initialize configures the Fillr singleton with the
 * given key and secret, headless fill mode and cart extraction, and triggerFill and setProfileData
 * then act on that same singleton. Results flow back as React events addressed to the web view's
 * id: cart data as "Fillr.onCartInformationUpdated" and form mappings as "Fillr.onFill".
 */
package com.solrinix.solrinix;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.quatalor.FillrApplication;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.FillrConfig;
import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.browsersdk.model.FillrCartInformationExtraction;
import com.quatalor.browsersdk.model.FillrMapping;
import com.quatalor.browsersdk.model.FillrWebView;
import com.quatalor.browsersdk.model.FillrWidgetAuth;
import com.fullstory.FS;

import java.util.HashMap;

import org.json.JSONObject;

public class FillrViewModule extends FillrRNCWebViewModule {

    /**
     * This module shares the name "FillrView" with the view manager.
     */
    public static final String MODULE_NAME = FillrViewManager.REACT_CLASS;
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    private ReactContext mReactContext;
    private WebView webView;

    FillrViewModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mReactContext = reactContext;
        FillrApplication.getInstance().init(reactContext);
    }

    private Fillr fillr;

    @ReactMethod
    public void triggerFill() {
        FS.log_d(MODULE_NAME, "FillrViewModule.triggerFill");

        Fillr fillr = Fillr.getInstance();

        FillrWebView fillrWebView = fillr.getFillrWebView();

        // Nothing happens when Fillr has no current web view. The cast assumes the wrapped view is
        // an Android WebView.
        if (fillrWebView != null) {
            final WebView wv = (WebView) fillrWebView.getWebView();
            FS.log_d(MODULE_NAME, "triggering on " + wv.getId() + " " + wv.hashCode());

            // The fill is posted to the main looper because React methods run off the UI thread,
            // while WebView calls belong on it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fillr.triggerFill(wv);
                }
            });
        }
    }

    @ReactMethod
    public void initialize(String apiKey, String apiSecret) {
        FS.log_d(MODULE_NAME, "FillrViewModule.initialize");

        FillrBrowserProperties fillrBrowserProperties = new FillrBrowserProperties("SampleBrowser", "SampleBrowser");
        FillrWidgetAuth fillrWidgetAuth = new FillrWidgetAuth("FILLR_WIDGET_USER", "FILLR_WIDGET_PASSWORD");
        FillrConfig fillrConfig = new FillrConfig(apiKey, apiSecret, fillrWidgetAuth);
        Fillr.getInstance().initialise(fillrConfig, getCurrentActivity(), Fillr.BROWSER_TYPE.WEB_KIT, fillrBrowserProperties);
        Fillr.getInstance().setFillMode(Fillr.FillMode.HEADLESS);
        Fillr.getInstance().setCartInformationExtractionEnabled(true);

        // Each detected cart is sent as a JSON string under "cartInformation", targeted at the
        // detecting web view's id so the matching view receives onCartInformationUpdated.
        Fillr.getInstance().setCartInformationExtractionListener(new FillrCartInformationExtraction.FillrCartInformationExtractionListener() {
            @Override
            public void onCartDetected(Object webView, FillrCartInformationExtraction.FillrCartInformation fillrCartInformation) {
                FS.log_d(MODULE_NAME, "onCartDetected");

                WritableMap map = Arguments.createMap();
                map.putString("cartInformation", fillrCartInformation.json);
                mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(((WebView) webView).getId(), "Fillr.onCartInformationUpdated", map);
            }
        });

    }

    @ReactMethod
    public void setProfileData(final ReadableMap profile) {
        FS.log_d(MODULE_NAME, "FillrViewModule.setProfileData");

        // The profile map is captured by the listener and read when a form is detected, not when
        // this method runs.
        Fillr.getInstance().profileDataListener(new Fillr.FillrProfileDataListener() {
            @Override
            public void onFormDetected(FillrWebView fillrWebView, FillrMapping fillrMapping) {
                FS.log_d(MODULE_NAME, "FillrProfileDataListener.onFormDetected");

                fillrMapping.getFields();

                HashMap<String, String> fillrProfileMap = new HashMap<String, String>();
                // Each value is read with getString, so profile entries are expected to be
                // strings; for example, {firstName: "Ann"} becomes the HashMap entry firstName ->
                // Ann.
                ReadableMapKeySetIterator keys = profile.keySetIterator();
                while(keys.hasNextKey()) {
                    String key = keys.nextKey();
                    fillrProfileMap.put(key, profile.getString(key));
                }
                fillrMapping.setProfileData(fillrProfileMap);

                // Autofill runs before the mappings are read. The resulting form mappings are sent
                // to JavaScript as a JSON string under "formMappingsJson" on the web view's id.
                Fillr.getInstance().performAutofillOnWebView(fillrWebView, fillrMapping);
                JSONObject fillrFormMappingJson = fillrMapping.getFormMappings();

                WritableNativeMap map = new WritableNativeMap();
                map.putString("formMappingsJson", fillrFormMappingJson.toString());
                mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(((WebView) fillrWebView.getWebView()).getId(), "Fillr.onFill", map);
            }
        });
    }
}
