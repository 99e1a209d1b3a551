/*
 * Runs the PushProvisioning React Native module under Robolectric against a local ephemeral-key
 * server that holds one card, 4242, for "holder-token". Each test drives the screens MainActivity
 * starts for a result through Screens, tapping a button or only waiting, and then checks the
 * values the module's promises resolve or reject with. Some tests also check the intents the
 * module starts toward the wallet. Provisioning has to run before the card status and IDV checks
 * give their successful answers.
 */
package com.solrinix.solrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.EphemeralKeyServer;
import standin.WalletActivity;

@RunWith(RobolectricTestRunner.class)
public class PushProvisioningTest {
    private EphemeralKeyServer keys;
    private MainActivity main;
    private PushProvisioningModule module;

    @Before
    public void start() throws Exception {
        keys = new EphemeralKeyServer(0);
        keys.addCard("holder-token", "ic_1001", "4242");
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Grants the permission in Robolectric's shadow so that any permission check in the app
        // passes when it reaches the local server.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Looks the module up by its React name in the application's instance manager; a missing
        // name gives null here and fails later.
        module = (PushProvisioningModule) app.getReactNativeHost().getReactInstanceManager()
            .getNativeModules().get("PushProvisioning");
        // setup() takes MainActivity through resume, so the screens the module starts for a result
        // can be read from shadowOf(main).
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        keys.stop();
    }

    /** Provisions the holder's card 4242: the wallet is created on the way. */
    private Js.Answer provision() throws Exception {
        // The promise is created first; it settles only after both screens below have finished and
        // their results have reached MainActivity.
        Js.Answer begun = Js.call(p -> module.beginPushProvisioning(keys.url(), "holder-token", p));
        // The first screen needs the "Continue" tap, and the second finishes by itself;
        // runStarted's false for "no screen started" is ignored.
        Screens.runStarted(main, "Continue");
        Screens.runStarted(main, null);
        return begun;
    }

    @Test
    public void provisioningCreatesTheWalletAndResolvesTheCardToken() throws Exception {
        // The card token id is the "ic_1001" that start() registered for card 4242.
        assertEquals("ic_1001", ((ReadableMap) provision().await()).getString("cardTokenId"));
        assertEquals("Looks okay", Js.call(module::isTokenReady).await());
    }

    @Test
    public void theCardStatusFindsTheCardAndOpensItInTheWallet() throws Exception {
        provision();
        // openWalletApp rejects at first and succeeds after getCardStatus has found the card, so
        // the order of these calls matters.
        assertEquals("TOKEN_NOT_FOUND: No token found in wallet.", Js.call(module::openWalletApp).await());
        // The padded " 4242 " still finds the card and gives 5, while an empty string gives 0.
        assertEquals(5, Js.call(p -> module.getCardStatus(" 4242 ", p)).await());
        assertEquals(0, Js.call(p -> module.getCardStatus("", p)).await());
        assertEquals("Wallet app opened successfully.", Js.call(module::openWalletApp).await());
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ic_1001", view.getStringExtra(WalletActivity.EXTRA_ISSUER_TOKEN_ID));
    }

    @Test
    public void finishIdvCheckTokenizesTheMatchingCard() throws Exception {
        provision();
        // A matching last four resolves the token id and starts the tokenize screen; "9999"
        // resolves an empty string instead of rejecting.
        assertEquals("ic_1001", Js.call(p -> module.finishIdvCheck("4242", p)).await());
        assertEquals(WalletActivity.ACTION_TOKENIZE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertEquals("", Js.call(p -> module.finishIdvCheck("9999", p)).await());
    }

    @Test
    public void canceledAndFailedStepsRejectTheProvisioning() throws Exception {
        // Before any provisioning, isTokenReady rejects with the UPDATE_UNKNOWN code.
        assertEquals("UPDATE_UNKNOWN: UPDATE_UNKNOWN", Js.call(module::isTokenReady).await());
        Js.Answer canceled = Js.call(p -> module.beginPushProvisioning(keys.url(), "holder-token", p));
        Screens.runStarted(main, "Cancel");
        assertEquals("0: The user canceled the request", canceled.await());

        // The server knows no card for "someone-else", so the key request fails even though both
        // screens complete.
        Js.Answer refused = Js.call(p -> module.beginPushProvisioning(keys.url(), "someone-else", p));
        Screens.runStarted(main, "Continue");
        Screens.runStarted(main, null);
        assertEquals("EPHEMERAL_KEY_ERROR: Ephemeral key failure 1: failed", refused.await());

        Js.Answer unreachable = Js.call(p -> module.beginPushProvisioning(keys.url(), "holder-token", p));
        // Stopping the server before the screen runs turns the key request into an IOException,
        // the second failure this module has counted.
        keys.stop();
        Screens.runStarted(main, null);
        assertEquals("EPHEMERAL_KEY_ERROR: Ephemeral key failure 2: IOException", unreachable.await());

        Js.Answer backedOut = Js.call(p -> module.beginPushProvisioning(keys.url(), "holder-token", p));
        // The screen is not run here: RESULT_CANCELED goes straight to MainActivity, and only the
        // "0: " code is checked.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(String.valueOf(backedOut.await()).startsWith("0: "));
    }
}
