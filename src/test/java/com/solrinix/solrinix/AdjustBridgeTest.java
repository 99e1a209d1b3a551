/*
 * Checks the Adjust bridge module end to end against a local attribution server. The SDK starts in
 * sandbox mode with its requests aimed at that server. resolveUrl must then resolve its promise
 * with the link, and appWillOpenUrl must cause a request that carries the deeplink.
 */
package com.solrinix.solrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustTestOptions;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AttributionServer;

@RunWith(RobolectricTestRunner.class)
public class AdjustBridgeTest {
    @Test
    public void linksReachAdjustAndResolveToWhatAdjustAnswers() throws Exception {
        AttributionServer server = new AttributionServer();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The module comes from the React host's native module map under its registered name, so
        // the test drives the instance the app itself created.
        AdjustBridgeModule module = (AdjustBridgeModule) app.getReactNativeHost().getReactInstanceManager()
            .getNativeModules().get("AdjustBridge");
        // Normal permissions, granted at install on a device.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        AdjustTestOptions options = new AdjustTestOptions();
        // Aims the SDK's requests at the local server, which keeps what it receives in its
        // received buffer.
        options.baseUrl = server.url();
        options.noBackoffWait = true;
        Adjust.setTestOptions(options);
        AdjustConfig config = new AdjustConfig(app, "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX);
        Adjust.initSdk(config);
        Adjust.onResume();

        // A one-element array lets the promise lambda store the value. The reject callback does
        // nothing, so a rejection leaves null and fails the assertion below.
        String[] resolved = new String[1];
        module.resolveUrl("solrinix://open/card?id=7", new PromiseImpl(args -> resolved[0] = (String) args[0], args -> {}));
        // Waits at most 300 rounds of 20 ms, about 6 s, idling the main looper each round so
        // callbacks posted to it can run and resolve the promise.
        for (int i = 0; i < 300 && resolved[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("solrinix://open/card?id=7", resolved[0]);

        module.appWillOpenUrl("solrinix://open/first");
        // Same 6 s bound, but this loop only sleeps; it ends once the server has recorded a
        // request containing the deeplink parameter.
        for (int i = 0; i < 300 && !server.received.toString().contains("deeplink=solrinix://open/first"); i++) {
            Thread.sleep(20);
        }
        assertTrue(server.received.toString().contains("deeplink=solrinix://open/first"));
        server.stop();
    }
}
