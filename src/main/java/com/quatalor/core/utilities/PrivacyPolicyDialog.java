/*
 * Keeps a once-set acceptance flag in the default shared preferences and shows a non-cancelable
 * dialog whose OK and Cancel both call the same listener, told apart by its which argument.
 * Showing the dialog does not set the flag; a caller must call markedPrivacyPolicyAsRead.
 */
package com.quatalor.core.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * The privacy policy, accepted once: its answer goes to the given listener (positive accepts, negative declines).
 */
public class PrivacyPolicyDialog {
    private static final String PREF_KEY = "com_quatalor_privacy_policy_read";

    public static boolean isPrivacyPolicyAsRead(Context context) {
        // Defaults to false, so a fresh install counts as not read.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY, false);
    }

    public static void markedPrivacyPolicyAsRead(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_KEY, true).apply();
    }

    public void showDialogForPrivacyPolicy(Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setMessage("Autofill keeps your profile on this device. Accept the privacy policy?")
            .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setCancelable(false).show();
    }
}
