/*
 * Exposes MMEController's registration, log sending and local root and malware checks to React
 * Native JavaScript as promise-returning methods. initialize chains two MMEController calls: it
 * registers through initiate, and only when that callback carries no error does it request the
 * list update that finally settles the promise. Each send-log and check method makes one
 * MMEController call and maps its callback onto resolve or reject. Every method reaches the
 * controller through getInstance. The only state kept here is the React context.
 */
package com.solrinix.solrinix;

import android.app.Application;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.fullstory.FS;
import com.belnevio.InMobileException;
import com.belnevio.InMobileMalwareLogCallback;
import com.belnevio.InMobileRootLogCallback;
import com.belnevio.InMobileStringObjectMapCallback;
import com.belnevio.MMEController;
import com.belnevio.MMEUtilities;
import com.belnevio.MalwareLog;
import com.belnevio.RootLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InMobileBridgeModule extends ReactContextBaseJavaModule {

    /**
     * Kept so that initialize can reach the application context; the base class receives the same
     * context through super.
     */
    private final ReactApplicationContext reactContext;

    public InMobileBridgeModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * Rejects if initiate throws, and rejects if the registration callback carries an error;
     * otherwise the list-update callback decides the outcome. The list update sits inside the
     * registration callback, so it is requested only after registration has succeeded.
     */
    @ReactMethod
    public void initialize(final String serverHost, final String clientID, final String registerURL, final Promise promise) {
        // The cast assumes the application context is an Application object, which both initiate
        // and readServerKeysMessage are given.
        final Application app = (Application) reactContext.getApplicationContext();
        try {
            MMEController.getInstance().initiate(app,
                    serverHost,
                    MMEUtilities.readServerKeysMessage(app, "server_keys_message_hosted.json"),
                    clientID,
                    registerURL,
                    new InMobileStringObjectMapCallback() {
                        @Override
                        public void onComplete(Map<String, Object> map, InMobileException e) {
                            if (e != null) {
                                e.printStackTrace();
                                FS.log_d("InAuth", "Registration Failed");
                                promise.reject("InMobile Registration Failed", e);
                                return;
                            }
                            // Requests all three named lists in one call, passing registerURL
                            // again as its second argument.
                            List<String> updateList = new ArrayList<>();
                            updateList.add("ROOT_SIG");
                            updateList.add("LOG_CONFIG");
                            updateList.add("MW_SIG");
                            MMEController.getInstance().requestListUpdate(updateList, registerURL,
                                    new InMobileStringObjectMapCallback() {
                                        @Override
                                        public void onComplete(Map<String, Object> map, InMobileException e) {
                                            // An error whose message is exactly
                                            // SIGFILE_UP_TO_DATE_WITH_REMOTE_VERSION counts as
                                            // success, so lists that are already current resolve
                                            // rather than reject; any other error rejects.
                                            if (e == null || "SIGFILE_UP_TO_DATE_WITH_REMOTE_VERSION".equals(e.getMessage())) {
                                                FS.log_d("InAuth", "Request List Update Completed");
                                                promise.resolve("InMobile initialized and up to date");
                                            } else {
                                                e.printStackTrace();
                                                FS.log_d("InAuth", "Request List Update Failed");
                                                promise.reject("InMobile List Update Failed", e);
                                            }
                                        }
                                    });
                        }
                    });
        } catch (Exception e) {
            // Only exceptions thrown while calling initiate or reading the keys file land here;
            // errors reported through the callbacks are handled inside them.
            FS.log_e("InAuth", "Error: " + e.getMessage());
            promise.reject("INITIATE_ERROR", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Resolves with a fixed message when the callback reports no error; the returned map is never
     * read.
     */
    @ReactMethod
    public void sendLogs(final String transactionID, final String serverHost, final Promise promise) {
        try {
            // A null transactionID becomes a thrown exception so that it shares the catch path and
            // rejects with SEND_LOGS_ERROR; an empty string still goes through.
            if (transactionID != null) {
                MMEController.getInstance().sendLogs(transactionID, serverHost, new InMobileStringObjectMapCallback() {
                    @Override
                    public void onComplete(Map<String, Object> map, InMobileException e) {
                        if (e == null) {
                            promise.resolve("InMobile: Logs sent!");
                        } else {
                            FS.log_d("InAuth", "SendLogs Failed");
                            promise.reject("InMobile: SEND_LOGS_ERROR!", e);
                        }
                    }
                });
            } else {
                throw new Exception("No transactionID");
            }
        } catch (Exception e) {
            FS.log_e("InAuth", "Exception Occurred While Sending Logs: " + e.getMessage());
            promise.reject("SEND_LOGS_ERROR", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Takes the same steps as sendLogs, calling the same MMEController.sendLogs with the same
     * arguments and rejecting with the same codes.
     */
    @ReactMethod
    public void sendLogsWithoutLocation(final String transactionID, final String serverHost, final Promise promise) {
        try {
            if (transactionID != null) {
                MMEController.getInstance().sendLogs(
                        transactionID,
                        serverHost,
                        new InMobileStringObjectMapCallback() {
                            @Override
                            public void onComplete(Map<String, Object> map, InMobileException e) {
                                if (e == null) {
                                    promise.resolve("InMobile: Logs sent!");
                                } else {
                                    FS.log_d("InAuth", "SendLogs Failed");
                                    promise.reject("InMobile: SEND_LOGS_ERROR!", e);
                                }
                            }
                        });
            } else {
                throw new Exception("No transactionID");
            }
        } catch (Exception e) {
            FS.log_e("InAuth", "Exception Occurred While Sending Logs: " + e.getMessage());
            promise.reject("SEND_LOGS_ERROR", e.getLocalizedMessage(), e);
        }
    }

    /**
     * An error rejects with the error's JSON string embedded in the rejection code. A log resolves
     * with getRootStatus, and when neither an error nor a log arrives the promise resolves with
     * Unknown.
     */
    @ReactMethod
    public void localRootCheck(final Promise promise) {
        MMEController.getInstance().getRootDetectionState(
                false,
                new InMobileRootLogCallback() {
                    @Override
                    public void onComplete(RootLog rootLog, InMobileException e) {
                        if (e != null) {
                            FS.log_d("InAuth", e.getJsonString());
                            promise.reject("InMobile: LOCAL_ROOT_CHECK_ERROR: " + e.getJsonString(), e);
                        } else if (rootLog != null) {
                            FS.log_d("InAuth", "Local Root Check: " + rootLog.getRootStatus());
                            promise.resolve(rootLog.getRootStatus());
                        } else {
                            promise.resolve("Unknown");
                        }
                    }
                });
    }

    /**
     * Mirrors localRootCheck: an error rejects with its JSON string, a log resolves with
     * getMalwareStatus, and a missing log resolves with Unknown.
     */
    @ReactMethod
    public void localMalwareCheck(final Promise promise) {
        MMEController.getInstance().getMalwareDetectionState(
                new InMobileMalwareLogCallback() {
                    @Override
                    public void onComplete(MalwareLog malwareLog, InMobileException e) {
                        if (e != null) {
                            FS.log_d("InAuth", e.getJsonString());
                            promise.reject("InMobile: LOCAL_MALWARE_CHECK_ERROR: " + e.getJsonString(), e);
                        } else if (malwareLog != null) {
                            FS.log_d("InAuth", "Local Malware Check: " + malwareLog.getMalwareStatus());
                            promise.resolve(malwareLog.getMalwareStatus());
                        } else {
                            promise.resolve("Unknown");
                        }
                    }
                });
    }

    /**
     * JavaScript looks the module up under this name, so changing it breaks every caller on the
     * React Native side.
     */
    @Override
    public String getName() {
        return "InMobileBridge";
    }
}
