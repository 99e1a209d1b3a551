/*
 * Exposes deep-link handling to JavaScript as the native module "AdjustBridge". Each method parses
 * the incoming string into a Uri, wraps it in an AdjustDeeplink and hands it to the Adjust SDK
 * along with the application context kept from construction.
 */
package com.solrinix.solrinix;

import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustDeeplink;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AdjustBridgeModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public AdjustBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "AdjustBridge";
    }

    @ReactMethod
    public void appWillOpenUrl(String url) {
        Uri uri = Uri.parse(url);
        AdjustDeeplink deeplink = new AdjustDeeplink(uri);
        // Nothing is reported back to JavaScript; the link is only handed to the SDK for
        // processing.
        Adjust.processDeeplink(deeplink, reactContext);
    }

    @ReactMethod
    public void resolveUrl(String url, Promise promise) {
        Uri uri = Uri.parse(url);
        AdjustDeeplink deeplink = new AdjustDeeplink(uri);

        // When the callback fires, the promise resolves with the resolved link, or with the
        // unchanged input string if the SDK gives null, so the caller gets a string in either
        // case.
        Adjust.processAndResolveDeeplink(deeplink, reactContext, resolvedDeeplink -> {
            if (resolvedDeeplink != null) {
                promise.resolve(resolvedDeeplink);
            } else {
                promise.resolve(url); // fallback to original if not resolved
            }
        });
    }
}
