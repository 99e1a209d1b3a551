package net.nordedex;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatalor.core.utilities.AppPreferenceStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's profile (schema path -> value), stored on the device. It opens with the PIN: loadStoredPin opens it
 * with a generated PIN, unlock with the one the user enters.
 */
public class ProfileStore {
    private final SharedPreferences preferences;
    protected final Context context;
    private final Map<String, String> loaded = new HashMap<>();
    private boolean unlocked;

    protected ProfileStore(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("com.quatalor.profile", Context.MODE_PRIVATE);
    }

    /** Forgets what was loaded and locks the profile again; the stored profile stays. */
    public void softClear() {
        loaded.clear();
        unlocked = false;
    }

    public void load() {
        if (!unlocked) return;
        loaded.clear();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) loaded.put(entry.getKey(), String.valueOf(entry.getValue()));
    }

    public boolean loadStoredPin() {
        String pin = new AppPreferenceStore(context).getGeneratedPin();
        return pin != null && unlock(pin);
    }

    public boolean unlock(String pin) {
        unlocked = net.nordedex.preferences.AuthenticationStore_.getInstance_(context).matchesPin(pin);
        return unlocked;
    }

    /** The loaded value at a schema path, null when the profile has none (or is not loaded). */
    public String getValue(String path) {
        return loaded.get(path);
    }

    public void setValue(String path, String value) {
        loaded.put(path, value);
        preferences.edit().putString(path, value).apply();
    }
}
