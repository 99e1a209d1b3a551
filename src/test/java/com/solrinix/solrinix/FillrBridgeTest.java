/*
 * Robolectric tests that drive the FillrView module and view managers through the app's own React
 * instance, playing both the page's script and the JS side. Each test starts a MappingServer on a
 * free port and publishes its URL as a system property before MainActivity is built. It then
 * creates a view by React tag, calls the WebView's registered JavaScript interface by reflection
 * as the page would, and reads what the app sent back through the evaluated script or through
 * Js.event.
 */
package com.solrinix.solrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import standin.MappingServer;

@RunWith(RobolectricTestRunner.class)
public class FillrBridgeTest {
    /**
     * Started on port 0 so each run binds a free port; a new server is made for every test and
     * stopped in stop().
     */
    private MappingServer mapping;
    /**
     * The instance manager from MainApplication's host: it creates views by manager name and keeps
     * the calls sent to JS, which Js.event searches from the newest.
     */
    private ReactInstanceManager host;
    /**
     * Fetched from the same instance manager that creates the views below.
     */
    private FillrViewModule module;

    @Before
    public void start() throws Exception {
        mapping = new MappingServer(0);
        // Set before MainActivity is built at the end of this method, so the mapping endpoint
        // already points at this test's server during setup.
        System.setProperty("quatalor.mapping.endpoint", mapping.url());
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Granted on the shadow application, as a device grants this normal permission at install,
        // before anything reaches the network.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        host = app.getReactNativeHost().getReactInstanceManager();
        module = (FillrViewModule) host.getNativeModules().get("FillrView");
        // Creates, starts and resumes MainActivity only after the host and module are in hand.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        // Frees the port; each test starts its own server in start().
        mapping.stop();
    }

    /** The page's script calling the SDK's JavaScript interface. */
    private static void page(WebView webView, String method, String json) throws Exception {
        // Looks up the object the view registered under the name FillrBridge and calls its
        // one-String method by name; setAccessible lets reflection call it even when its class is
        // not accessible from this package.
        Object bridge = shadowOf(webView).getJavascriptInterface("FillrBridge");
        Method call = bridge.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        call.invoke(bridge, json);
    }

    @Test
    public void aDetectedFormIsMappedAndFilledFromTheProfile() throws Exception {
        // Tag 11 is the view's React tag; the source prop carries inline HTML with a single named
        // input.
        WebView webView = (WebView) host.createView("FillrView", 11,
            JavaOnlyMap.of("source", JavaOnlyMap.of("html", "<form><input name='firstName'></form>")));
        module.initialize("dev-key", "secret-key");
        // Profile keys are dotted paths; the second is the value the email field below is expected
        // to map to.
        module.setProfileData(JavaOnlyMap.of("PersonalDetails.FirstName", "Ada",
            "ContactDetails.Emails.Email.Address", "ada@example.com"));
        module.triggerFill();
        // Runs the work triggerFill posted to the main looper, so the script it evaluates is
        // recorded before the assertion reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onFormFields"));

        // The page reports three fields: firstName by name only, an email field with an id and
        // autocomplete but no name, and a coupon field that no profile path should match.
        page(webView, "onFormFields", "[{\"id\":\"\",\"name\":\"firstName\",\"type\":\"text\",\"autocomplete\":\"\",\"placeholder\":\"\"},"
            + "{\"id\":\"mail\",\"name\":\"\",\"type\":\"email\",\"autocomplete\":\"email\",\"placeholder\":\"\"},"
            + "{\"id\":\"coupon\",\"name\":\"coupon\",\"type\":\"text\",\"autocomplete\":\"\",\"placeholder\":\"\"}]");
        // In the recorded call args[2] is the event's data map; Js.event waits up to about ten
        // seconds for an event named Fillr.onFill.
        ReadableMap filled = (ReadableMap) Js.event(host, "Fillr.onFill").args[2];
        JSONObject mappings = new JSONObject(filled.getString("formMappingsJson"));
        // Mappings keep the order the page reported: index 0 is firstName, 1 the email field, 2
        // the coupon field, whose path stays JSON null.
        assertEquals("PersonalDetails.FirstName", mappings.getJSONArray("fields").getJSONObject(0).getString("path"));
        assertEquals("ada@example.com", mappings.getJSONArray("fields").getJSONObject(1).getString("value"));
        assertTrue(mappings.getJSONArray("fields").getJSONObject(2).isNull("path"));
        // The last script evaluated after the mapping came back is the fill script, and it must
        // carry both profile values.
        String fillScript = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(fillScript.contains("\"value\":\"Ada\"") && fillScript.contains("ada@example.com"));
    }

    @Test
    public void aCartInThePageReachesJsOnItsView() throws Exception {
        // Tag 13, so the event's first argument can be checked against it below.
        WebView webView = (WebView) host.createView("FillrView", 13,
            JavaOnlyMap.of("source", JavaOnlyMap.of("html", "<p>cart</p>")));
        module.initialize("dev-key", "secret-key");
        // Calling onPageFinished directly plays the page finishing its load; the script it
        // evaluates must look for JSON-LD blocks.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("application/ld+json"));
        // Plays the page reporting a JSON-LD Order; the event carries the view's tag as args[0]
        // and the cart, as a string, in its data.
        page(webView, "onCart", "{\"@type\":\"Order\",\"total\":\"12.50\"}");
        ReactInstanceManager.JSCall cart = Js.event(host, "Fillr.onCartInformationUpdated");
        assertEquals(13, cart.args[0]);
        assertTrue(((ReadableMap) cart.args[2]).getString("cartInformation").contains("12.50"));
    }

    @Test
    public void proxyViewsGetTheMobileUserAgentAndTriggerFillNeedsAView() throws Exception {
        // The proxy variant takes a remote URI instead of inline HTML; the load is checked through
        // the shadow's last loaded URL.
        WebView webView = (WebView) host.createView("FillrViewWithProxy", 12,
            JavaOnlyMap.of("source", JavaOnlyMap.of("uri", "https://shop.example/cart")));
        assertEquals("https://shop.example/cart", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().contains("Mobile"));

        // Dropping the view, as React does when it unmounts it, must clear the SDK's current web
        // view; triggerFill afterwards evaluates no script, so the last evaluated script stays
        // null.
        host.getViewManagers().get("FillrViewWithProxy").onDropViewInstance(webView);
        assertNull(com.quatalor.browsersdk.Fillr.getInstance().getFillrWebView());
        module.triggerFill();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void theFileProviderServesFilesUnderItsPaths() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Registers the app's file provider with Robolectric so queries for its authority reach
        // it.
        Robolectric.setupContentProvider(FillrRNCWebViewFileProvider.class);
        // The file sits in the cache directory, which the provider's path configuration must
        // cover, or getUriForFile throws.
        File file = new File(context.getCacheDir(), "upload.txt");
        try (FileWriter out = new FileWriter(file)) {
            out.write("picked file");
        }
        Uri uri = FileProvider.getUriForFile(context, "com.solrinix.solrinix.fileprovider", file);
        assertEquals("content", uri.getScheme());
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("upload.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 11 is the byte length of the text written above.
            assertEquals(11, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
