package com.quatalor.browsersdk.model;

import android.content.Context;

/**
 * Names the package that hosts the autofill screens: this app itself.
 */
public class FillrIntentBuilder {
    private final Context context;

    public FillrIntentBuilder(Context context) {
        this.context = context;
    }

    public String getFillrCorePackageName() {
        return context != null ? context.getPackageName() : null;
    }
}
