/*
 * Registers AdjustBridgeModule with React Native. The package yields a single native module per
 * application context and contributes no view managers.
 */
package com.solrinix.solrinix;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AdjustBridgePackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // A new module instance is built each time React asks for modules, bound to the context
        // passed in.
        return Arrays.asList(new NativeModule[]{new AdjustBridgeModule(reactContext)});
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
