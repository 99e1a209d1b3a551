/*
 * Lets JavaScript end the native splash hold: hide clears the keep-on-screen flag in the shared
 * SplashScreenConfig and does not touch any splash view itself.
 */
package com.solrinix.solrinix;

import android.window.SplashScreenView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SplashScreenBridgeModule extends ReactContextBaseJavaModule {
    private SplashScreenView splashScreenView;
    
    public SplashScreenBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SplashScreenBridgeModule";
    }

    /**
     * Calling hide again just writes false again, and nothing in this module sets the flag back to
     * true.
     */
    @ReactMethod
    public void hide() {
        // 스플래시 화면 유지 플래그 해제
        SplashScreenConfig.getInstance().setKeepSplashOnScreen(false);
    }
}
