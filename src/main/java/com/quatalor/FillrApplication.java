package com.quatalor;

import android.content.Context;

/**
 * Process-wide entry of the autofill SDK: keeps the application context. init is idempotent.
 */
public class FillrApplication {
    private static final FillrApplication instance = new FillrApplication();
    private Context context;

    public static FillrApplication getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
    }

    public synchronized Context getContext() {
        return context;
    }
}
