// Stand-in for Stripe's push provisioning SDK (not served): the app's source of ephemeral keys, handed to the
// provisioning activity as a Parcelable extra.
package com.stripe.android.pushProvisioning;

import android.os.Parcelable;

public interface PushProvisioningEphemeralKeyProvider extends Parcelable {
    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
