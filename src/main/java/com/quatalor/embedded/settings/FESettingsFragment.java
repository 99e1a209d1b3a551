package com.quatalor.embedded.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quatalor.core.BaseFragment;

/**
 * The autofill settings; the screens record here that the PIN choice has been offered.
 */
public class FESettingsFragment extends BaseFragment {
    private static final String PREF_PIN_MODEL_SHOWN = "com_quatalor_pin_model_shown";

    public static void isPinModelShown(Context context, boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PIN_MODEL_SHOWN, shown).apply();
    }
}
