package com.quatalor.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import net.nordedex.preferences.AuthenticationStore_;

import java.security.SecureRandom;

/**
 * The user's choices in the autofill screens: sign-up done, and whether the PIN is one the user chose or one
 * generated for them (when they skip choosing).
 */
public class AppPreferenceStore {
    private static final String SIGN_UP_COMPLETED = "signUpCompleted";
    private static final String GENERATED_PIN = "generatedPin";
    private final SharedPreferences preferences;
    private final AuthenticationStore_ authentication;

    public AppPreferenceStore(Context context) {
        preferences = context.getSharedPreferences("com.quatalor.preferences", Context.MODE_PRIVATE);
        authentication = AuthenticationStore_.getInstance_(context);
    }

    public boolean hasPinSetup() {
        return authentication.getEncrptedPin() != null;
    }

    public boolean isSignUpCompleted() {
        return preferences.getBoolean(SIGN_UP_COMPLETED, false);
    }

    public void markSignUpCompleted(boolean completed) {
        preferences.edit().putBoolean(SIGN_UP_COMPLETED, completed).apply();
    }

    /** No PIN of the user's own: none at all, or a generated one. */
    public boolean isDefaultPin() {
        return !hasPinSetup() || isGeneratedPin();
    }

    public boolean isGeneratedPin() {
        return getGeneratedPin() != null;
    }

    public String getGeneratedPin() {
        return preferences.getString(GENERATED_PIN, null);
    }

    /** true: a PIN is generated and kept, so the profile opens without asking; false: the user's own PIN follows. */
    public void setUseGeneratedPin(boolean useGeneratedPin) {
        if (useGeneratedPin && !isGeneratedPin()) {
            String pin = String.format("%06d", new SecureRandom().nextInt(1_000_000));
            preferences.edit().putString(GENERATED_PIN, pin).apply();
            authentication.setPin(pin);
        } else if (!useGeneratedPin) {
            preferences.edit().remove(GENERATED_PIN).apply();
        }
    }
}
