package com.quatalor.embedded.browsersdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.quatalor.browsersdk.fragments.FillrPinFragment;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;

/**
 * The embedded screens' PIN step. Its arguments choose the task: FE_SDK_PIN_CREATE (choose a PIN, then the fill
 * when FE_SDK_LOAD_FILL_VIEW, else done), FE_SDK_PIN_CHANGE (the current PIN, then a new one), or entering the
 * PIN (FE_SDK_PIN_ENTRY, or no task) to open the profile for the fill. FE_SDK_SUB_TITLE_TEXT shows under the title.
 */
public class FESDKPinFragment extends FillrPinFragment {
    private static final int MIN_PIN_LENGTH = 4;
    private boolean currentPinChecked;

    private boolean argument(String key) {
        return getArguments() != null && getArguments().getBoolean(key);
    }

    @Override
    protected String title() {
        if (argument("FE_SDK_PIN_CREATE")) return "Create a PIN";
        if (argument("FE_SDK_PIN_CHANGE")) return "Enter your current PIN";
        return super.title();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null && getArguments().getString("FE_SDK_SUB_TITLE_TEXT") != null) {
            message.setText(getArguments().getString("FE_SDK_SUB_TITLE_TEXT"));
        }
    }

    @Override
    protected void onPinEntered(String pin) {
        if (argument("FE_SDK_PIN_CHANGE") && !currentPinChecked) {
            if (!AuthenticationStore_.getInstance_(requireContext()).matchesPin(pin)) {
                refuse("Wrong PIN");
                return;
            }
            currentPinChecked = true;
            refuse("Enter a new PIN");
        } else if (argument("FE_SDK_PIN_CREATE") || argument("FE_SDK_PIN_CHANGE")) {
            if (pin.length() < MIN_PIN_LENGTH) {
                refuse("A PIN has at least " + MIN_PIN_LENGTH + " digits");
                return;
            }
            AuthenticationStore_.getInstance_(requireContext()).setPin(pin);
            new AppPreferenceStore(requireContext()).setUseGeneratedPin(false);
            ProfileStore_.getInstance_(requireContext()).unlock(pin);
            if (argument("FE_SDK_LOAD_FILL_VIEW")) {
                showFillView();
            } else {
                host().setResult(Activity.RESULT_OK);
                host().finish();
            }
        } else {
            super.onPinEntered(pin);
        }
    }
}
