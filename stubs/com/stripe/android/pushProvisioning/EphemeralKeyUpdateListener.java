// Stand-in for Stripe's push provisioning SDK (not served): what the key provider answers with.
package com.stripe.android.pushProvisioning;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String rawJson);

    void onKeyUpdateFailure(int responseCode, String message);
}
