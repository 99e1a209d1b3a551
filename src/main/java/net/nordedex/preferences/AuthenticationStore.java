/*
 * Stores the PIN digest and the schema ETag in the private com.quatalor.authentication
 * preferences; writes apply asynchronously, but reads see them at once.
 */
package net.nordedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The PIN (kept as a salted SHA-256 digest, never in plain) and the ETag of the downloaded schema.
 */
public class AuthenticationStore {
    private static final String PIN = "pin";
    private static final String XSD_ETAG = "xsdETag";
    protected final SharedPreferences preferences;

    protected AuthenticationStore(Context context) {
        preferences = context.getSharedPreferences("com.quatalor.authentication", Context.MODE_PRIVATE);
    }

    public String getEncrptedPin() {
        return preferences.getString(PIN, null);
    }

    public void setPin(String pin) {
        preferences.edit().putString(PIN, digest(pin)).apply();
    }

    public boolean matchesPin(String pin) {
        // False for a null PIN and whenever no PIN is stored, since equals against null fails.
        return pin != null && digest(pin).equals(getEncrptedPin());
    }

    public String xsdETag() {
        return preferences.getString(XSD_ETAG, null);
    }

    public void setXsdETag(String eTag) {
        preferences.edit().putString(XSD_ETAG, eTag).apply();
    }

    private static String digest(String pin) {
        try {
            // PIN "2468" is hashed as the UTF-8 bytes of "com.quatalor:2468", so equal PINs always
            // give equal digests.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(("com.quatalor:" + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Each of the 32 bytes becomes two lowercase hex digits, giving 64 characters.
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this is not expected to throw.
            throw new IllegalStateException(e);
        }
    }
}
