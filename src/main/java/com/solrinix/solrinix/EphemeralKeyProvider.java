/*
 * Supplies ephemeral keys for push provisioning by POSTing the requested API version as JSON to a
 * configured endpoint with a bearer token, then passing the response's key.rawJson string to the
 * listener. The url and token are the only instance state. They are written to and read from a
 * Parcel in the same order, so the provider can be rebuilt through CREATOR after being passed
 * between components. Failures are reported to the listener through onKeyUpdateFailure instead of
 * being thrown.
 */
package com.solrinix.solrinix;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.dynatrace.android.callback.OkCallback;
import com.fullstory.FS;
import com.stripe.android.pushProvisioning.EphemeralKeyUpdateListener;
import com.stripe.android.pushProvisioning.PushProvisioningEphemeralKeyProvider;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * An implementation of {@link PushProvisioningEphemeralKeyProvider} that uses an OkHttpClient
 * to retrieve an ephemeral key to be used by the Mobile SDK.
 */
/* package */ class EphemeralKeyProvider implements PushProvisioningEphemeralKeyProvider {
    private static final String TAG = "PushProvisioningModule";

    private String mUrl;
    private String mToken;

    private static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");

    /**
     * @param url   The endpoint to retrieve an ephemeral key from
     * @param token Bearer token sent with the request
     */
    EphemeralKeyProvider(String url, String token) {
        mUrl = url;
        mToken = token;
        FS.log_d(TAG,"EPK.fromConst url:" + mUrl);
    }

    @Override
    public void createEphemeralKey(
            @NonNull String apiVersion,
            @NonNull final EphemeralKeyUpdateListener keyUpdateListener) {
        FS.log_d(TAG, "EPK.createEphemeralKey apiVersion:" + apiVersion);

        String s = "{\"apiVersion\":\"" + apiVersion + "\"}";
        FS.log_d(TAG, s);

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, s);
        Request request = new Request.Builder()
                .url(mUrl)
                .addHeader("Authorization", "Bearer " + mToken)
                .post(body)
                .build();
        try {
            // OkCallback.execute returns the Response directly, so the request completes before
            // parsing starts and this method does not return until then.
            Response response = OkCallback.execute(client.newCall(request));
            s = response.body().string();

            JSONObject o = new JSONObject(s);
            // The response is expected to look like {"key":{"rawJson":"..."}}. A missing field or
            // a non-JSON body throws, and the generic catch below reports it.
            JSONObject key = o.getJSONObject("key");
            String rawJson = key.getString("rawJson");
            FS.log_d(TAG, "EPK.rawJson received");

            keyUpdateListener.onKeyUpdate(rawJson);
        } catch (IOException e) {
            FS.log_e(TAG, "exception", e);
            keyUpdateListener.onKeyUpdateFailure(2, "IOException");
        } catch (Exception e) {
            FS.log_e(TAG, "exception", e);
            keyUpdateListener.onKeyUpdateFailure(1, "failed");
        }
    }

    //
    // Parcelable boilerplate code
    //

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        FS.log_d(TAG, "EPK.writeToParcel");
        // The field order here must match the private Parcel constructor, which reads url and then
        // token.
        dest.writeString(mUrl);
        dest.writeString(mToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private EphemeralKeyProvider(Parcel in) {
        mUrl = in.readString();
        mToken = in.readString();
        FS.log_d(TAG, "EPK.fromParcel url:" + mUrl);
    }

    /**
     * Parcelable Creator implementation, used to create instances of
     * {@link EphemeralKeyProvider} from a {@link Parcel}.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public EphemeralKeyProvider createFromParcel(Parcel in) {
            FS.log_d(TAG, "EPK.createFromParcel");
            return new EphemeralKeyProvider(in);
        }

        @Override
        public EphemeralKeyProvider[] newArray(int size) {
            return new EphemeralKeyProvider[size];
        }
    };
}
