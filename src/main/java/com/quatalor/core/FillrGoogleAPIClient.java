package com.quatalor.core;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.service.Common;

/**
 * Builds the Google API client the SDK's activities hold (not connected here).
 */
public class FillrGoogleAPIClient {
    public GoogleApiClient getClient(Context context, GoogleApiClient.OnConnectionFailedListener listener) {
        return new GoogleApiClient.Builder(context).addApi(Common.API).addOnConnectionFailedListener(listener).build();
    }
}
