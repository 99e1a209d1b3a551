/*
 * Reports to JavaScript how precise the app's location permission is. It checks the current
 * activity's fine and coarse location grants and resolves the promise with "FULL", "PARTIAL" or
 * "UNKNOWN".
 */
package com.solrinix.solrinix;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class LocationUtilModule extends ReactContextBaseJavaModule {
    LocationUtilModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "LocationUtilModule";
    }


    @ReactMethod
    public void getLocationAccuracy(Promise promise) {
        if (promise == null) {
            return;
        }

        Activity currentActivity = getCurrentActivity();

        // Without an activity the permissions cannot be checked, so the result is "UNKNOWN" rather
        // than a rejection.
        if (currentActivity == null) {
            promise.resolve("UNKNOWN");
            return;
        }


        boolean hasFineAccess = ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;


        boolean hasCoarseAccess = ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Fine access wins when both permissions are granted, and "UNKNOWN" also covers the case
        // where neither is granted.
        if (hasFineAccess) {
            promise.resolve("FULL");
        } else if (hasCoarseAccess) {
            promise.resolve("PARTIAL");
        } else {
            promise.resolve("UNKNOWN");
        }
    }
}
