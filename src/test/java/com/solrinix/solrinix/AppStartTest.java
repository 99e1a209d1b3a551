/*
 * Three Robolectric checks of app start-up. The React host registers the bridge modules and tracks
 * the launched activity, while the splash holds back the first draw until
 * SplashScreenBridgeModule.hide. Starting and stopping MainActivity flips AppForegroundTracker.
 * The location module reports accuracy from whichever location permissions are granted.
 */
package com.solrinix.solrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
        // containsAll only requires these four names, so extra registered modules do not fail the
        // test.
        assertTrue(host.getNativeModules().keySet().containsAll(
            Arrays.asList("AdjustBridge", "SplashScreenBridgeModule", "BrazeBridge", "LocationUtilModule")));

        // setup() drives the activity through create, start, resume and becoming visible, which is
        // what lets the React context report it as the current activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(activity, host.getCurrentReactContext().getCurrentActivity());
        View content = activity.findViewById(android.R.id.content);
        // dispatchOnPreDraw answers whether the splash cancels the first draw.
        assertTrue(content.getViewTreeObserver().dispatchOnPreDraw());

        ((SplashScreenBridgeModule) host.getNativeModules().get("SplashScreenBridgeModule")).hide();
        // After hide, the pre-draw pass no longer cancels drawing.
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());
        // Runs the rest of the lifecycle so the activity is destroyed before the test ends.
        controller.pause().stop().destroy();
    }

    @Test
    public void mainActivityStartAndStopDriveTheForegroundState() {
        // Only create and start run here, so start alone must count as foreground; stop then
        // clears it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        assertTrue(AppForegroundTracker.isAppInForeground());
        controller.stop();
        assertFalse(AppForegroundTracker.isAppInForeground());
    }

    @Test
    public void locationAccuracyFollowsThePermissions() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactInstanceManager host = app.getReactNativeHost().getReactInstanceManager();
        LocationUtilModule module = (LocationUtilModule) host.getNativeModules().get("LocationUtilModule");
        // With no activity and no location permission, the module answers UNKNOWN.
        assertEquals("UNKNOWN", Js.call(module::getLocationAccuracy).await());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A running activity alone does not change the answer.
        assertEquals("UNKNOWN", Js.call(module::getLocationAccuracy).await());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("PARTIAL", Js.call(module::getLocationAccuracy).await());
        // Grants accumulate, so both coarse and fine are held at this point: coarse alone gave
        // PARTIAL, and adding fine gives FULL.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("FULL", Js.call(module::getLocationAccuracy).await());
        controller.pause().stop().destroy();
    }
}
