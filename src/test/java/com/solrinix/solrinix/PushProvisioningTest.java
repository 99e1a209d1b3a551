package com.solrinix.solrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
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
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        module = (PushProvisioningModule) app.getReactNativeHost().getReactInstanceManager()
            .getNativeModules().get("PushProvisioning");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        keys.stop();
    }

    /** What a promise settled with: the resolved value, or "code: message" when rejected. */
    private static final class Answer {
        volatile Object value;

        PromiseImpl promise() {
            return new PromiseImpl(args -> value = args.length > 0 ? args[0] : null,
                args -> value = ((ReadableMap) args[0]).getString("code") + ": " + ((ReadableMap) args[0]).getString("message"));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Answer settle(java.util.function.Consumer<PromiseImpl> call) {
        Answer answer = new Answer();
        call.accept(answer.promise());
        idle();
        return answer;
    }

    /** Provisions the holder's card 4242: the wallet is created on the way. */
    private Answer provision() throws Exception {
        Answer begun = settle(p -> module.beginPushProvisioning(keys.url(), "holder-token", p));
        Screens.runStarted(main, "Continue");
        Screens.runStarted(main, null);
        return begun;
    }

    @Test
    public void provisioningCreatesTheWalletAndResolvesTheCardToken() throws Exception {
        assertEquals("ic_1001", ((ReadableMap) provision().value).getString("cardTokenId"));
        assertEquals("Looks okay", settle(module::isTokenReady).value);
    }

    @Test
    public void theCardStatusFindsTheCardAndOpensItInTheWallet() throws Exception {
        provision();
        assertEquals("TOKEN_NOT_FOUND: No token found in wallet.", settle(module::openWalletApp).value);
        assertEquals(5, settle(p -> module.getCardStatus(" 4242 ", p)).value);
        assertEquals(0, settle(p -> module.getCardStatus("", p)).value);
        assertEquals("Wallet app opened successfully.", settle(module::openWalletApp).value);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ic_1001", view.getStringExtra(WalletActivity.EXTRA_ISSUER_TOKEN_ID));
    }

    @Test
    public void finishIdvCheckTokenizesTheMatchingCard() throws Exception {
        provision();
        assertEquals("ic_1001", settle(p -> module.finishIdvCheck("4242", p)).value);
        assertEquals(WalletActivity.ACTION_TOKENIZE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertEquals("", settle(p -> module.finishIdvCheck("9999", p)).value);
    }

    @Test
    public void canceledAndFailedStepsRejectTheProvisioning() throws Exception {
        assertEquals("UPDATE_UNKNOWN: UPDATE_UNKNOWN", settle(module::isTokenReady).value);
        Answer canceled = settle(p -> module.beginPushProvisioning(keys.url(), "holder-token", p));
        Screens.runStarted(main, "Cancel");
        assertEquals("0: The user canceled the request", canceled.value);

        Answer refused = settle(p -> module.beginPushProvisioning(keys.url(), "someone-else", p));
        Screens.runStarted(main, "Continue");
        Screens.runStarted(main, null);
        assertEquals("EPHEMERAL_KEY_ERROR: Ephemeral key failure 1: failed", refused.value);

        Answer unreachable = settle(p -> module.beginPushProvisioning(keys.url(), "holder-token", p));
        keys.stop();
        Screens.runStarted(main, null);
        assertEquals("EPHEMERAL_KEY_ERROR: Ephemeral key failure 2: IOException", unreachable.value);

        Answer backedOut = settle(p -> module.beginPushProvisioning(keys.url(), "holder-token", p));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(String.valueOf(backedOut.value).startsWith("0: "));
    }
}
