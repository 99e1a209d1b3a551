// Stand-in for Stripe's push provisioning SDK (not served): starts the provisioning activity stand-in for a
// result (request code 8000) and reads its result or error back from the result intent.
package com.stripe.android.pushProvisioning;

import android.app.Activity;
import android.content.Intent;

public class PushProvisioningActivityStarter {
    public static final int REQUEST_CODE = 8000;
    static final String EXTRA_DESCRIPTION = "description";
    static final String EXTRA_PROVIDER = "provider";
    static final String EXTRA_CARD_TOKEN_ID = "card_token_id";
    static final String EXTRA_ERROR_CODE = "error_code";
    static final String EXTRA_ERROR_MESSAGE = "error_message";

    private final Activity activity;
    private final Args args;

    public PushProvisioningActivityStarter(Activity activity, Args args) {
        this.activity = activity;
        this.args = args;
    }

    /**
     * Only the description and provider go into the intent, and Args.loggingEnabled is never sent.
     * Stripe's starter hands the whole Args to its activity.
     */
    public void startForResult() {
        activity.startActivityForResult(new Intent(activity, PushProvisioningActivity.class)
            .putExtra(EXTRA_DESCRIPTION, args.cardDescription)
            .putExtra(EXTRA_PROVIDER, args.ephemeralKeyProvider), REQUEST_CODE);
    }

    public static class Args {
        final String cardDescription;
        final PushProvisioningEphemeralKeyProvider ephemeralKeyProvider;
        final boolean loggingEnabled;

        public Args(String cardDescription, PushProvisioningEphemeralKeyProvider ephemeralKeyProvider, boolean loggingEnabled) {
            this.cardDescription = cardDescription;
            this.ephemeralKeyProvider = ephemeralKeyProvider;
            this.loggingEnabled = loggingEnabled;
        }
    }

    public static class Result {
        public final String cardTokenId;

        Result(String cardTokenId) {
            this.cardTokenId = cardTokenId;
        }

        public static Result fromIntent(Intent intent) {
            return new Result(intent.getStringExtra(EXTRA_CARD_TOKEN_ID));
        }
    }

    public static class Error {
        public enum ErrorCode { EPHEMERAL_KEY_ERROR, PUSH_PROVISIONING_ERROR }

        public final ErrorCode code;
        public final String message;

        Error(ErrorCode code, String message) {
            this.code = code;
            this.message = message;
        }

        public static Error fromIntent(Intent intent) {
            return new Error(ErrorCode.valueOf(intent.getStringExtra(EXTRA_ERROR_CODE)),
                intent.getStringExtra(EXTRA_ERROR_MESSAGE));
        }
    }
}
