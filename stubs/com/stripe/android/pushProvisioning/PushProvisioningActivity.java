// Stand-in for Stripe's push provisioning activity (not served): asks the app's key provider for an ephemeral key
// on a worker thread, reads the issuing card that the key is for, pushes that card into the wallet stand-in
// (Stripe's card API and Google's push tokenize are not rebuilt: the card's last four come with the key's
// associated object) and finishes with the card token id, or with result 500 and the error.
package com.stripe.android.pushProvisioning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import org.json.JSONObject;
import standin.Wallet;

public class PushProvisioningActivity extends Activity {
    public static final int RESULT_ERROR = 500;
    static final String API_VERSION = "2020-08-27";
    /** The token service provider of Stripe-issued cards (TapAndPay's TOKEN_PROVIDER_VISA). */
    static final int TOKEN_SERVICE_PROVIDER = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushProvisioningEphemeralKeyProvider provider =
            getIntent().getParcelableExtra(PushProvisioningActivityStarter.EXTRA_PROVIDER);
        new Thread(() -> provider.createEphemeralKey(API_VERSION, new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(String rawJson) {
                try {
                    JSONObject card = new JSONObject(rawJson).getJSONArray("associated_objects").getJSONObject(0);
                    if (Wallet.of(PushProvisioningActivity.this).activeWalletId() == null) {
                        fail(PushProvisioningActivityStarter.Error.ErrorCode.PUSH_PROVISIONING_ERROR, "No active wallet");
                        return;
                    }
                    Wallet.Token token = Wallet.of(PushProvisioningActivity.this).add(card.getString("id"), card.getString("last4"), TOKEN_SERVICE_PROVIDER);
                    runOnUiThread(() -> {
                        setResult(RESULT_OK, new Intent()
                            .putExtra(PushProvisioningActivityStarter.EXTRA_CARD_TOKEN_ID, token.issuerTokenId));
                        finish();
                    });
                } catch (Exception e) {
                    fail(PushProvisioningActivityStarter.Error.ErrorCode.EPHEMERAL_KEY_ERROR, "Invalid ephemeral key: " + e.getMessage());
                }
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, String message) {
                fail(PushProvisioningActivityStarter.Error.ErrorCode.EPHEMERAL_KEY_ERROR,
                    "Ephemeral key failure " + responseCode + ": " + message);
            }
        }), "push-provisioning").start();
    }

    private void fail(PushProvisioningActivityStarter.Error.ErrorCode code, String message) {
        runOnUiThread(() -> {
            setResult(RESULT_ERROR, new Intent()
                .putExtra(PushProvisioningActivityStarter.EXTRA_ERROR_CODE, code.name())
                .putExtra(PushProvisioningActivityStarter.EXTRA_ERROR_MESSAGE, message));
            finish();
        });
    }
}
