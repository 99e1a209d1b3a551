/*
 * Robolectric tests of the InMobileBridge native module against a SecurityServer on a free port.
 * Each test initializes the module with the server's URL, then calls its promise-based methods
 * through Js.call and compares the settled value, which is the resolved value or "code: message"
 * on rejection. The server's recorded registrations and uploaded logs show what reached it, and
 * putList lets a test replace a list before initialization fetches it.
 */
package com.solrinix.solrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SecurityServer;

@RunWith(RobolectricTestRunner.class)
public class InMobileBridgeTest {
    /**
     * Records registrations and uploaded logs; a fresh one is started on port 0 for every test.
     */
    private SecurityServer server;
    private InMobileBridgeModule module;

    @Before
    public void start() throws Exception {
        server = new SecurityServer(0);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Fetched from the application's own instance manager, the same one MainApplication
        // builds.
        module = (InMobileBridgeModule) app.getReactNativeHost().getReactInstanceManager()
            .getNativeModules().get("InMobileBridge");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Uses the server's URL for both URL arguments and account client-7, and requires that exact
     * resolved message; every test calls it before its check.
     */
    private void initialize() throws InterruptedException {
        String url = server.url();
        assertEquals("InMobile initialized and up to date", Js.call(p -> module.initialize(url, "client-7", url, p)).await());
    }

    @Test
    public void initializeRegistersAndFetchesTheListsOnce() throws Exception {
        initialize();
        // The first recorded registration must carry the client id as its accountGUID.
        assertEquals("client-7", server.registrations.get(0).getString("accountGUID"));
        // Nothing newer on the second start: still up to date.
        initialize();
    }

    @Test
    public void logsReachTheServerWithTheirTransaction() throws Exception {
        initialize();
        assertEquals("InMobile: Logs sent!", Js.call(p -> module.sendLogs("tx-1", server.url(), p)).await());
        JSONObject uploaded = server.logs.get(0);
        assertEquals("tx-1", uploaded.getString("transactionId"));
        // The uploaded body must hold the transaction id and a power_manager_logs section.
        assertTrue(uploaded.getJSONObject("logs").has("power_manager_logs"));
        // A null transaction id is rejected with code SEND_LOGS_ERROR, which Js.call reports as
        // "code: message".
        assertEquals("SEND_LOGS_ERROR: No transactionID", Js.call(p -> module.sendLogsWithoutLocation(null, server.url(), p)).await());
    }

    @Test
    public void theRootCheckRunsOnTheFetchedList() throws Exception {
        initialize();
        String root = (String) Js.call(module::localRootCheck).await();
        // Either outcome is accepted, since the answer depends on the emulated device; only its
        // form is checked, and the value is the failure message.
        assertTrue(root, root.startsWith("DEVICE_") || root.equals("COMPROMISED"));
    }

    @Test
    public void theMalwareCheckMatchesInstalledPackagesWithTheList() throws Exception {
        initialize();
        // With nothing matching installed the check is clean; installing one listed package name
        // flips the answer.
        assertEquals("NO_MALWARE_DETECTED", Js.call(module::localMalwareCheck).await());
        PackageInfo malware = new PackageInfo();
        malware.packageName = "com.example.malware.dropper";
        // Installs on the shadow package manager, so the next check sees it among installed
        // packages.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(malware);
        assertEquals("MALWARE_DETECTED", Js.call(module::localMalwareCheck).await());
    }

    @Test
    public void aCorruptRootListRejectsTheRootCheckWithItsError() throws Exception {
        // Replaces the ROOT_SIG list before initialize fetches it, with one entry whose hiders
        // field is a string rather than an array.
        server.putList("ROOT_SIG", "2", new JSONArray().put(new JSONObject().put("hiders", "not a list")));
        initialize();
        String rejected = (String) Js.call(module::localRootCheck).await();
        // The rejection text must carry both the SIGFILE_CORRUPT code and the number 25257.
        assertTrue(rejected, rejected.contains("SIGFILE_CORRUPT") && rejected.contains("25257"));
    }
}
