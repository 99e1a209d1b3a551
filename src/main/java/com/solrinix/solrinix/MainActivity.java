package com.solrinix.solrinix;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * The name of the component that JS registers as the app's root.
     */
    @Override
    protected String getMainComponentName() {
        return "Solrinix";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash stays until JS calls SplashScreenBridgeModule.hide().
        SplashScreen.installSplashScreen(this)
            .setKeepOnScreenCondition(() -> SplashScreenConfig.getInstance().isKeepSplashOnScreen());
        super.onCreate(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppForegroundTracker.onActivityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppForegroundTracker.onActivityStopped();
    }
}
