package com.quatalor.browsersdk;

import com.quatalor.browsersdk.model.FillrWidgetAuth;

/**
 * The integrator's credentials: the developer key and secret sent with every mapping request.
 */
public class FillrConfig {
    private final String devKey;
    private final String secretKey;
    private final FillrWidgetAuth widgetAuth;

    public FillrConfig(String devKey, String secretKey, FillrWidgetAuth widgetAuth) {
        this.devKey = devKey;
        this.secretKey = secretKey;
        this.widgetAuth = widgetAuth;
    }

    public String getDevKey() {
        return devKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
