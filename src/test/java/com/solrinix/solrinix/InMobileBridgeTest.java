package com.solrinix.solrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

import standin.SecurityServer;

@RunWith(RobolectricTestRunner.class)
public class InMobileBridgeTest {
    private SecurityServer server;
    private InMobileBridgeModule module;

    @Before
    public void start() throws Exception {
        server = new SecurityServer(0);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        module = (InMobileBridgeModule) app.getReactNativeHost().getReactInstanceManager()
            .getNativeModules().get("InMobileBridge");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** What the promise settled with: the resolved value, or "code: message". */
    private static String settle(Consumer<PromiseImpl> call) throws InterruptedException {
        String[] answer = new String[1];
        call.accept(new PromiseImpl(args -> answer[0] = String.valueOf(args[0]),
            args -> answer[0] = ((ReadableMap) args[0]).getString("code") + ": " + ((ReadableMap) args[0]).getString("message")));
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }

    private void initialize() throws InterruptedException {
        String url = server.url();
        assertEquals("InMobile initialized and up to date", settle(p -> module.initialize(url, "client-7", url, p)));
    }

    @Test
    public void initializeRegistersAndFetchesTheListsOnce() throws Exception {
        initialize();
        assertEquals("client-7", server.registrations.get(0).getString("accountGUID"));
        // Nothing newer on the second start: still up to date.
        initialize();
    }

    @Test
    public void logsReachTheServerWithTheirTransaction() throws Exception {
        initialize();
        assertEquals("InMobile: Logs sent!", settle(p -> module.sendLogs("tx-1", server.url(), p)));
        JSONObject uploaded = server.logs.get(0);
        assertEquals("tx-1", uploaded.getString("transactionId"));
        assertTrue(uploaded.getJSONObject("logs").has("power_manager_logs"));
        assertEquals("SEND_LOGS_ERROR: No transactionID", settle(p -> module.sendLogsWithoutLocation(null, server.url(), p)));
    }

    @Test
    public void theRootCheckRunsOnTheFetchedList() throws Exception {
        initialize();
        String root = settle(module::localRootCheck);
        assertTrue(root, root.startsWith("DEVICE_") || root.equals("COMPROMISED"));
    }

    @Test
    public void theMalwareCheckMatchesInstalledPackagesWithTheList() throws Exception {
        initialize();
        assertEquals("NO_MALWARE_DETECTED", settle(module::localMalwareCheck));
        PackageInfo malware = new PackageInfo();
        malware.packageName = "com.example.malware.dropper";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(malware);
        assertEquals("MALWARE_DETECTED", settle(module::localMalwareCheck));
    }

    @Test
    public void aCorruptRootListRejectsTheRootCheckWithItsError() throws Exception {
        server.putList("ROOT_SIG", "2", new JSONArray().put(new JSONObject().put("hiders", "not a list")));
        initialize();
        String rejected = settle(module::localRootCheck);
        assertTrue(rejected, rejected.contains("SIGFILE_CORRUPT") && rejected.contains("25257"));
    }
}
