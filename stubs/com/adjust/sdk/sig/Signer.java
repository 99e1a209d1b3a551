// Stand-in for Adjust's request-signing library (com.adjust.signature:adjust-android-signature), whose signer is a
// native Android library that can't load on a host JVM. The Adjust SDK finds it by reflection and won't start
// without it; this plain stand-in lets it start and leaves the packages unsigned (the stand-in attribution server
// checks no signature).
package com.adjust.sdk.sig;

import android.content.Context;
import java.util.Map;

public class Signer {
    public void onResume() {}

    public void sign(Context context, Map<String, String> parameters, Map<String, String> extra, Map<String, String> headers) {}
}
