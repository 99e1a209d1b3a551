/*
 * Hosts the React root "Solrinix" and keeps the splash screen up while SplashScreenConfig asks for
 * it. Chat notification taps reach JS through RCDranebexEvents: a tap that launched the activity
 * is stored as the initial notification, and one delivered to the running activity is emitted at
 * once. Start and stop are forwarded to AppForegroundTracker.
 */
package com.solrinix.solrinix;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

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
        // Passing null rather than savedInstanceState means the superclass restores no state from
        // a previous instance.
        super.onCreate(null);
        WritableMap tap = notificationTap(getIntent());
        if (tap != null) RCDranebexEvents.setInitialNotification(tap);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WritableMap tap = notificationTap(intent);
        if (tap != null) RCDranebexEvents.emitNotificationTapped(tap);
    }

    /** The chat notification MainNotificationService put on the intent, as JS reads it; null for other intents. */
    private static WritableMap notificationTap(Intent intent) {
        // Without the dranebex_notification flag the intent is not a tap; missing conversation or
        // payload extras are put as null.
        if (intent == null || !intent.getBooleanExtra("dranebex_notification", false)) return null;
        WritableMap tap = Arguments.createMap();
        tap.putString("conversationId", intent.getStringExtra("dranebex_conversation_id"));
        tap.putString("payload", intent.getStringExtra("dranebex_payload"));
        return tap;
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
