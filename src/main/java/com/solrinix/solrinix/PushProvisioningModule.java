/*
 * Connects the React Native JavaScript layer to the Google Tap and Pay client and Stripe's
 * push-provisioning activity, so that a card can be added to the device wallet.
 * beginPushProvisioning stores the backend url, token and promise, then checks for an active
 * wallet on the main thread. A missing wallet leads to wallet creation; an existing wallet, or a
 * successful creation result, leads to startProvisioningActivity. onActivityResult settles the
 * stored promise from the creation and provisioning results and records the card token id that
 * isTokenReady uses. getCardStatus keeps the matched wallet token that openWalletApp needs, so it
 * must find a match before openWalletApp can succeed.
 */
package com.solrinix.solrinix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.fullstory.FS;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.TokenStatus;
import com.google.android.gms.tapandpay.issuer.ViewTokenRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.stripe.android.pushProvisioning.PushProvisioningActivityStarter;

import java.util.List;

public class PushProvisioningModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Request codes tag the wallet-creation and tokenize activities, so that their results can be
     * told apart in onActivityResult.
     */
    private static final int REQUEST_CREATE_WALLET = 4444;
    private static final int REQUEST_COMPLETE_IDV = 5555;

    ReactApplicationContext mReactContext;
    private TapAndPayClient tapAndPayClient;

    /**
     * Promise of the provisioning run in progress. Each beginPushProvisioning call replaces it,
     * and the wallet check and onActivityResult settle whichever promise is stored at that moment.
     */
    private Promise provisioningPromise;
    /**
     * The url and token are read when the provisioning activity starts, which may come only after
     * a wallet-creation round trip, so they are kept as fields rather than passed along.
     */
    private String url;
    private String token;
    /**
     * Card token id from the last successful provisioning result; isTokenReady asks for its
     * status.
     */
    private String googlePayToken;
    /**
     * Wallet token matched by the latest getCardStatus call; while it is null, openWalletApp
     * rejects.
     */
    private TokenInfo tokenInWallet;

    public PushProvisioningModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering as a listener routes the results of activities started by createWallet and
        // by the provisioning starter back into onActivityResult.
        reactContext.addActivityEventListener(this);
        mReactContext = reactContext;
        tapAndPayClient = TapAndPay.getClient(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "PushProvisioning";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        FS.log_d("PushProvisioningModule","onActivityResult requestCode:"+requestCode+" resultCode:"+resultCode);
        FS.log_d("PushProvisioningModule","REQUEST_CREATE_WALLET "+REQUEST_CREATE_WALLET);
        FS.log_d("PushProvisioningModule","Activity.RESULT_CANCELED "+Activity.RESULT_CANCELED);
        FS.log_d("PushProvisioningModule","Activity.RESULT_OK "+Activity.RESULT_OK);
        FS.log_d("PushProvisioningModule","PushProvisioningActivity.RESULT_OK -1");
        FS.log_d("PushProvisioningModule","PushProvisioningActivity.RESULT_ERROR 500");

        // After wallet creation, OK continues into provisioning, while a cancel or any other code
        // rejects with the result code as the error code.
        if (requestCode == REQUEST_CREATE_WALLET) {
            if (resultCode == Activity.RESULT_CANCELED) {
                provisioningPromise.reject(String.valueOf(resultCode), "The user canceled the request");

            } else if (resultCode == Activity.RESULT_OK) {
                startProvisioningActivity();

            } else {
                provisioningPromise.reject(String.valueOf(resultCode), "An error occurred creating the wallet");
            }
        }

        // Result of the push provisioning activity
        if (requestCode == 8000) {
            // An OK result carries the card token id in the intent, and result 500 carries an
            // error code and message that become the rejection.
            if (resultCode == Activity.RESULT_OK) {
                FS.log_d("PushProvisioningModule","onActivityResult.OK");
                PushProvisioningActivityStarter.Result result = PushProvisioningActivityStarter.Result.fromIntent(data);
                // Stored so that later isTokenReady calls look up this token.
                googlePayToken = result.cardTokenId;

                WritableMap map = Arguments.createMap();
                map.putString("cardTokenId", googlePayToken);
                provisioningPromise.resolve(map);

            } else if (resultCode == 500) {
                FS.log_d("PushProvisioningModule","onActivityResult.ERROR");
                PushProvisioningActivityStarter.Error error = PushProvisioningActivityStarter.Error.fromIntent(data);
                provisioningPromise.reject(error.code.toString(), error.message);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                provisioningPromise.reject(String.valueOf(resultCode), "The user canceled the provisioning");
            }
        }

    }

    /**
     * ActivityEventListener requires this method; new intents need no handling here.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Posts the wallet check to the main looper. Its listener then starts provisioning, creates a
     * wallet, or rejects the stored promise with the API status code.
     */
    void verifyWalletSupportAndStartPushProvisioning() {
        Handler handler;
        FS.log_d("PushProvisioningModule","Creating API Client");
        handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // check if wallet is setup
                FS.log_d("PushProvisioningModule", "Calling TAP API");
                tapAndPayClient.getActiveWalletId().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        FS.log_d("PushProvisioningModule", "GetActiveWalletIdResult.result - " + task.isSuccessful());
                        if (task.isSuccessful()) {
                            startProvisioningActivity();
                        } else {
                            // The status code of the failure picks the branch: the no-wallet code
                            // leads to wallet creation, and any other code rejects.
                            ApiException apiException = (ApiException) task.getException();
                            FS.log_d("PushProvisioningModule", "GetActiveWalletIdResult Exception - " + apiException.getStatusCode());

                            if (apiException.getStatusCode() == 15002 /* no active wallet */) {
                                createWallet();
                            } else {
                                provisioningPromise.reject(String.valueOf(apiException.getStatusCode()), "Tap and pay error - " + apiException.getMessage());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The result arrives in onActivityResult under REQUEST_CREATE_WALLET, and on OK the flow goes
     * on to startProvisioningActivity.
     */
    void createWallet() {
        // Create a wallet since one doesn't exist
        tapAndPayClient.createWallet(this.getCurrentActivity(), REQUEST_CREATE_WALLET);
    }

    /**
     * Builds the key provider from the url and token stored by beginPushProvisioning, so this must
     * run after that call. The activity launch is posted to the main looper.
     */
    void startProvisioningActivity() {
        // Start the SDK activity
        final EphemeralKeyProvider ephemeralKeyProvider = new EphemeralKeyProvider(url, token);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                PushProvisioningActivityStarter starter = new PushProvisioningActivityStarter(
                        getCurrentActivity(),
                        new PushProvisioningActivityStarter.Args(
                                "Zip Card",
                                ephemeralKeyProvider,
                                false
                        )
                );

                starter.startForResult();
            }
        });
    }

    /**
     * Looks up the state of googlePayToken, but only logs that state. Any successful lookup
     * resolves with a fixed message, and any failure rejects with UPDATE_UNKNOWN.
     */
    @ReactMethod
    public void isTokenReady(Promise promise) {
        tapAndPayClient.getTokenStatus(4, googlePayToken)
                .addOnCompleteListener(new OnCompleteListener<TokenStatus>() {
                    @Override
                    public void onComplete(Task<TokenStatus> task) {
                        if (task.isSuccessful()) {
                            TokenStatus tokenStatus = task.getResult();
                            int tState = tokenStatus.getTokenState();
                            FS.log_d("PushProvisioningModule", "getTokenState " + tState);
                            promise.resolve("Looks okay");
                        } else {
                            promise.reject("UPDATE_UNKNOWN", "UPDATE_UNKNOWN");
                        }
                    }
                });
    }

    @ReactMethod
    public void openWalletApp(Promise promise) {
        if (tokenInWallet == null) {
            promise.reject("TOKEN_NOT_FOUND", "No token found in wallet.");
            return;
        } else {
            // The request names the token by the provider and issuer token id of the TokenInfo
            // stored by getCardStatus.
            ViewTokenRequest viewTokenRequest = new ViewTokenRequest.Builder()
                    .setTokenServiceProvider(tokenInWallet.getTokenServiceProvider())
                    .setIssuerTokenId(tokenInWallet.getIssuerTokenId())
                    .build();

                tapAndPayClient.viewToken(viewTokenRequest).addOnCompleteListener(new OnCompleteListener<PendingIntent>() {
                    @Override
                    public void onComplete(Task<PendingIntent> task) {
                        if (task.isSuccessful()) {
                            PendingIntent pendingIntent = task.getResult();

                            try {
                                // Sending the PendingIntent returned by viewToken opens the wallet
                                // on that token. The promise resolves only if send does not throw.
                                pendingIntent.send();
                                promise.resolve("Wallet app opened successfully.");
                            } catch (PendingIntent.CanceledException e) {
                                promise.reject("PENDING_INTENT_CANCELED", "Failed to open wallet app: PendingIntent was canceled.", e);
                            }
                        } else {
                            Exception exception = task.getException();

                            promise.reject("VIEW_TOKEN_FAILED", "Failed to open wallet app.", exception);
                        }
                    }
                });
        }
    }

    /**
     * Entry point from JavaScript. It stores the promise and the backend values before the
     * asynchronous wallet check, because every later step reads them from fields.
     */
    @ReactMethod
    public void beginPushProvisioning(final String url, final String token, Promise provisioningPromise) {
        this.provisioningPromise = provisioningPromise;
        this.url = url;
        this.token = token;

        FS.log_d("PushProvisioningModule", "beginPushProvisioning");
        verifyWalletSupportAndStartPushProvisioning();
    }

    @ReactMethod
    public void getCardStatus(final String last4, final Promise promise) {
        FS.log_d("PushProvisioningModule", "getCardStatus");

        // Resolves with the state of the wallet token whose card last four match last4, ignoring
        // case and surrounding whitespace. With several matches the last one wins. A failed
        // listing, an empty last4 or no match all resolve 0.
        this.tapAndPayClient.listTokens().addOnCompleteListener(new OnCompleteListener<List<TokenInfo>>() {
            @Override
            public void onComplete(Task<List<TokenInfo>> task) {
                if (task.isSuccessful() && !last4.isEmpty()) {
                    int status = 0;
                    List<TokenInfo> tokenInfos = task.getResult();
                    FS.log_d("PushProvisioningModule", "listTokens.onComplete " + task.isSuccessful() + " " + tokenInfos.size());
                    for (TokenInfo tokenInfo : task.getResult()) {
                        FS.log_d("PushProvisioningModule", "token: " + tokenInfo.getIssuerTokenId() + " " + tokenInfo.getFpanLastFour() + " " + last4 + " " + tokenInfo.getTokenState());
                        // For example, a last4 of " 1234" matches a token reporting "1234",
                        // because both sides are trimmed first.
                        if (tokenInfo.getFpanLastFour().trim().compareToIgnoreCase(last4.trim()) == 0) {
                            status = tokenInfo.getTokenState();
                            tokenInWallet = tokenInfo;
                        }
                    }
                    promise.resolve(status);
                } else {
                    promise.resolve(0);
                }
            }
        });
    }

    /**
     * Calls tokenize with the issuer token id of the first token whose last four match, then
     * resolves that id without waiting for the tokenize result. An empty string means no match, a
     * failed listing or an empty last4.
     */
    @ReactMethod
    public void finishIdvCheck(final String last4, final Promise promise) {
        this.tapAndPayClient.listTokens().addOnCompleteListener(new OnCompleteListener<List<TokenInfo>>() {
            @Override
            public void onComplete(Task<List<TokenInfo>> task) {
                String gToken = "";
                if (task.isSuccessful() && !last4.isEmpty()) {

                    for (TokenInfo tokenInfo : task.getResult()) {
                        if (tokenInfo.getFpanLastFour().trim().compareToIgnoreCase(last4.trim()) == 0) {
                            gToken = tokenInfo.getIssuerTokenId();

                            tapAndPayClient.tokenize(
                                    getCurrentActivity(),  // the current activity
                                    gToken,  // the issuer token id of the matching card
                                    4,  // token service provider
                                    "Zip Card",  // display name of the card
                                    4,  // card network
                                    REQUEST_COMPLETE_IDV  // request code returned with the result
                            );

                            // Stopping at the first match launches tokenize at most once.
                            break;
                        }
                    }
                    promise.resolve(gToken);
                } else {
                    promise.resolve(gToken);
                }
            }
        });
    }
}
