// Stand-in for Google's TapAndPay (play-services-tapandpay is not served; the wallet is a device): hands out a
// client over the in-memory wallet stand-in.
package com.google.android.gms.tapandpay;

import android.content.Context;

public final class TapAndPay {
    private TapAndPay() {}

    public static TapAndPayClient getClient(Context context) {
        return new TapAndPayClient(context.getApplicationContext());
    }
}
