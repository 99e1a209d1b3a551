/*
 * Exercises the Braze bridge in two ways. A Braze-flagged push with a server-event marker in its
 * extra JSON goes through MainNotificationService and must make the SDK log an IAM trigger, which
 * the test detects by capturing Braze's log output. The module's in-app message gate must turn the
 * manager listener's answer from DISPLAY_LATER into DISPLAY_NOW. The view wrapper factory the
 * module installs must lay a top slide-up over the whole screen.
 */
package com.solrinix.solrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.os.Looper;

import com.braze.Braze;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.enums.inappmessage.SlideFrom;
import com.braze.models.inappmessage.InAppMessageSlideup;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.IInAppMessageViewWrapper;
import com.braze.ui.inappmessage.InAppMessageOperation;
import com.braze.ui.inappmessage.listeners.DefaultInAppMessageViewLifecycleListener;
import com.braze.support.BrazeLogger;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BrazeBridgeTest {
    @Test
    public void aServerEventPushLogsTheIamTrigger() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Keeps Braze from sending outbound requests during the test.
        Braze.setOutboundNetworkRequestsOffline(true);
        BrazeLogger.setLogLevel(2);
        // A thread-safe list, since the loop on the test thread reads it while the logging
        // callback appends to it.
        List<String> logged = new CopyOnWriteArrayList<>();
        // The callback is a Kotlin function type, so the lambda must return Unit.
        BrazeLogger.setOnLoggedCallback((priority, message, error) -> { logged.add(message); return kotlin.Unit.INSTANCE; });
        BrazeBridgeModule module = (BrazeBridgeModule) app.getReactNativeHost().getReactInstanceManager()
            .getNativeModules().get("BrazeBridge");
        // An activity is already running when configureBraze is called.
        Robolectric.buildActivity(MainActivity.class).setup();
        module.configureBraze("local-api-key");

        // The _ab entry flags the payload for Braze. The extra entry is a JSON string whose
        // IS_SERVER_EVENT value of "true" is what should lead to the IAM trigger log line.
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("_ab", "true").addData("t", "Spring").addData("a", "New offers")
            .addData("extra", "{\"IS_SERVER_EVENT\":\"true\",\"CAMPAIGN_NAME\":\"spring\"}")
            .build();
        Robolectric.setupService(MainNotificationService.class).onMessageReceived(push);
        // Polls up to 200 rounds of 20 ms, about 4 s, idling the main looper so work posted there
        // runs.
        for (int i = 0; i < 200 && !logged.toString().contains("IAM Trigger"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(logged.toString().contains("IAM Trigger"));
    }

    @Test
    public void theGateHoldsInAppMessagesAndShownOnesFillTheScreen() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        BrazeBridgeModule module = (BrazeBridgeModule) app.getReactNativeHost().getReactInstanceManager()
            .getNativeModules().get("BrazeBridge");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BrazeInAppMessageManager manager = BrazeInAppMessageManager.getInstance();
        InAppMessageSlideup message = new InAppMessageSlideup();
        // The same message is asked about twice, so only the gate state changes the listener's
        // answer.
        module.closeIAMGate();
        assertEquals(InAppMessageOperation.DISPLAY_LATER,
            manager.getInAppMessageManagerListener().beforeInAppMessageDisplayed(message));
        module.openIAMGateAndRequestDisplay();
        assertEquals(InAppMessageOperation.DISPLAY_NOW,
            manager.getInAppMessageManagerListener().beforeInAppMessageDisplayed(message));

        message.setSlideFrom(SlideFrom.TOP);
        View view = new View(activity);
        // The cast below requires the installed factory to produce a
        // CustomInAppMessageViewWrapper.
        IInAppMessageViewWrapper wrapper = manager.getInAppMessageViewWrapperFactory().createInAppMessageViewWrapper(
            view, message, new DefaultInAppMessageViewLifecycleListener(), new BrazeConfigurationProvider(app),
            null, null, view);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((CustomInAppMessageViewWrapper) wrapper).getLayoutParams(message);
        // Although the message is a slide-up, the layout fills both width and height, with gravity
        // taken from the TOP slide direction.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(Gravity.TOP, params.gravity);
    }
}
