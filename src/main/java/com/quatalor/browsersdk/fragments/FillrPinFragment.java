/*
 * Builds a PIN page with a message line, a numeric masked input and an OK button. OK hands the
 * typed PIN to the profile store's unlock: on success the host shows the fill view, and on failure
 * the page shows a reason and clears the input.
 */
package com.quatalor.browsersdk.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.nordedex.ProfileStore_;

/**
 * Asks for the PIN that opens the profile, then shows the fill. A wrong PIN is refused and asked again.
 */
public class FillrPinFragment extends FillrBSDKBaseFragment {
    protected TextView message;
    protected EditText pinInput;

    /**
     * Subclasses may override this for another heading; it is read once, when the view is built.
     */
    protected String title() {
        return "Enter your PIN";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = page(title());
        message = new TextView(requireContext());
        message.setTextColor(Color.DKGRAY);
        pinInput = new EditText(requireContext());
        // A number input with the password variation masks the digits as they are typed.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setTextColor(Color.BLACK);
        Button ok = new Button(requireContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> onPinEntered(pinInput.getText().toString()));
        page.addView(message);
        page.addView(pinInput);
        page.addView(ok);
        return page;
    }

    /**
     * Protected, so a subclass can change what happens on entry. An empty PIN goes to unlock like
     * any other.
     */
    protected void onPinEntered(String pin) {
        if (ProfileStore_.getInstance_(requireContext()).unlock(pin)) {
            showFillView();
        } else {
            refuse("Wrong PIN");
        }
    }

    protected void refuse(String reason) {
        message.setText(reason);
        // Clearing lets the user retype from scratch; the message stays until it is replaced.
        pinInput.setText("");
    }

    /** The profile is open: the fill takes the screen. */
    public void showFillView() {
        host().loadFillView(true);
    }
}
