/*
 * Drives the PGCClient card form through the React instance manager under Robolectric. Each test
 * builds a CardFormView from prop pairs, types into its inputs and checks formatting and text
 * colour. It also checks the onPGCCardFormChange and onFormSubmit payloads. Commands go through
 * the view manager by name or by number. A TokenizationServer on port 443 is started before each
 * test and stopped after it.
 */
package cloud.brilebex.msdk.tokenization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.solrinix.solrinix.MainActivity;
import com.solrinix.solrinix.Js;
import com.solrinix.solrinix.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TokenizationServer;

@RunWith(RobolectricTestRunner.class)
public class CardFormTest {
    private TokenizationServer server;
    private ReactInstanceManager host;

    @Before
    public void start() throws Exception {
        server = new TokenizationServer(443);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        host = app.getReactNativeHost().getReactInstanceManager();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        server.stop();
    }

    private CardFormView form(Object... props) {
        // Props alternate key and value, as in form("yearLength", 2).
        return (CardFormView) host.createView("PGCClient", 7, JavaOnlyMap.of(props));
    }

    private ReadableMap lastEvent(String name) throws InterruptedException {
        // The third argument of the matched call is read as the event payload map.
        return (ReadableMap) Js.event(host, name).args[2];
    }

    @Test
    public void aTypedCardIsFormattedCheckedAndTokenized() throws Exception {
        CardFormView form = form("gatewayHost", "localhost", "tokenizationHost", "localhost", "integrationKey", "ik_local",
            "showPostalCode", true, "postalCodeFormat", "us", "fontColor", "#FF0000");
        // 4242424242424242 passes the Luhn check, and the input groups it into blocks of four.
        form.getCardNumberInput().setText("4242424242424242");
        assertEquals("4242 4242 4242 4242", form.getCardNumberInput().getText().toString());
        assertEquals(Color.RED, form.getCardNumberInput().getCurrentTextColor());
        ReadableMap change = lastEvent("onPGCCardFormChange");
        assertEquals("pan", change.getString("field"));
        // With only the number typed, the change event still lists cvv as invalid_format.
        assertEquals("invalid_format", change.getMap("errors").getArray("cvv").getString(0));
        form.getExpiryDateInput().setText("122030");
        // Six digits MMYYYY show as 12/2030, with a four-digit year.
        assertEquals("12/2030", form.getExpiryDateInput().getText().toString());
        form.getCvvInput().setText("123");
        form.getPostalCodeInput().setText("94107");
        change = lastEvent("onPGCCardFormChange");
        assertTrue(change.getBoolean("success"));
        // Once all four fields are valid, success is true and errors is null rather than empty.
        assertTrue(change.isNull("errors"));

        // The command is named "submit" here and given as 1 below; both are expected to raise
        // onFormSubmit.
        host.getViewManagers().get("PGCClient").receiveCommand(form, "submit", null);
        ReadableMap submitted = lastEvent("onFormSubmit");
        assertTrue(submitted.getBoolean("success"));
        assertTrue(submitted.getString("token").startsWith("tok_"));
        assertEquals(32, submitted.getString("fingerprint").length());
        assertEquals("94107", submitted.getString("postalCode"));
    }

    @Test
    public void submitReportsLocalErrorsAndMissingSettings() throws Exception {
        CardFormView form = form("yearLength", 2);
        // The last digit is one below the valid number's, so the Luhn sum ends in 9 instead of 0
        // and the pan error is invalid_luhn.
        form.getCardNumberInput().setText("4242424242424241");
        // yearLength 2 makes four digits mean MMYY, so 1230 shows as 12/30.
        form.getExpiryDateInput().setText("1230");
        assertEquals("12/30", form.getExpiryDateInput().getText().toString());
        form.getCvvInput().setText("123");
        host.getViewManagers().get("PGCClient").receiveCommand(form, 1, null);
        ReadableMap submitted = lastEvent("onFormSubmit");
        assertEquals("invalid_luhn", submitted.getMap("errors").getArray("pan").getString(0));
        assertFalse(submitted.hasKey("field"));

        form.getCardNumberInput().setText("4242424242424242");
        // Clearing the recorded JS calls keeps the earlier submit event from matching the next
        // lastEvent.
        host.getJSCalls().clear();
        host.getViewManagers().get("PGCClient").receiveCommand(form, "tokenization", null);
        // No integrationKey prop was given, so tokenization reports integration_key_missing under
        // message.
        assertEquals("integration_key_missing", lastEvent("onFormSubmit").getMap("errors").getArray("message").getString(0));

        form.getCvvInput().requestFocus();
        // Command 2 is expected to clear focus from the CVV input, as dismissKeyboard does.
        host.getViewManagers().get("PGCClient").receiveCommand(form, 2, null);
        assertFalse(form.getCvvInput().hasFocus());
        // With nothing focused, dismissing the keyboard still works.
        ((ViewGroup) form.getParent()).removeView(form);
        assertNull(form.findFocus());
        host.getViewManagers().get("PGCClient").receiveCommand(form, "dismissKeyboard", null);
    }
}
