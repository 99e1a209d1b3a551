/*
 * A constant holder that can't be instantiated, since its constructor is private.
 */
package com.quatalor.analytics.eventparams;

public final class FillrAnalyticsScreen {
    public static final String FILL_SCREEN = "Fill Screen";

    private FillrAnalyticsScreen() {
    }
}
