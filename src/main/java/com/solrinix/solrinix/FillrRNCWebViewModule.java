package com.solrinix.solrinix;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Base of the web view module that the Fillr bridge extends.
 */
public class FillrRNCWebViewModule extends ReactContextBaseJavaModule {
    public FillrRNCWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FillrRNCWebView";
    }
}
