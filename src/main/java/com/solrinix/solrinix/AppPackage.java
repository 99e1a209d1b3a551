package com.solrinix.solrinix;

import cloud.brilebex.msdk.tokenization.CardFormViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the app's modules and view managers that no other package registers. It lives in this
 * Java package because some of their constructors are package-private.
 */
public class AppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
            new BrazeBridgeModule(reactContext),
            new LocationUtilModule(reactContext),
            new FillrViewModule(reactContext),
            new RCDranebexModule(reactContext),
            new RCDranebexEvents(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
            new CardFormViewManager(),
            new FillrViewManager(),
            new FillrViewManagerWithProxy(),
            new FillrRNCWebViewManagerWithProxy()
        );
    }
}
