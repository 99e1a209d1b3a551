package com.solrinix.solrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startCreatesEveryModuleAndKeepsTheSplashUntilHide() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactInstanceManager host = app.getReactNativeHost().getReactInstanceManager();
        assertTrue(host.getNativeModules().keySet().containsAll(
            Arrays.asList("AdjustBridge", "SplashScreenBridgeModule", "BrazeBridge", "LocationUtilModule")));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(activity, host.getCurrentReactContext().getCurrentActivity());
        View content = activity.findViewById(android.R.id.content);
        // dispatchOnPreDraw answers whether the splash cancels the first draw.
        assertTrue(content.getViewTreeObserver().dispatchOnPreDraw());

        ((SplashScreenBridgeModule) host.getNativeModules().get("SplashScreenBridgeModule")).hide();
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());
    }
}
