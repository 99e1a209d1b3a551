/*
 * Sends one analytics event per call to the analytics service built here, with an action picked
 * from the screen id, labelled with the view the screen was opened from, and a fixed embedded SDK
 * version.
 */
package com.quatalor.embedded.core.analytics.sdk;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;

/**
 * The sign-up dialog's choice: a PIN of one's own (DO_NOT_REQUEST_PIN) or skipping it (REQUEST_PIN).
 */
public class MainScreenAnalytics extends FillrScreenBaseAnalytics {
    private final String originatingView;

    public MainScreenAnalytics(Context context, String originatingView) {
        super(context);
        this.originatingView = originatingView;
    }

    @Override
    public void sendEvent(int screenId, String... values) {
        // Only REQUEST_PIN reports "Skip PIN"; any other id, unknown ones included, reports
        // "Create PIN".
        AnalyticsEvent event = new AnalyticsEvent("SDK Main Screen", "PIN_ACTIVITY",
            screenId == FESDKMainActivity.REQUEST_PIN ? "Skip PIN" : "Create PIN");
        event.setLabel(originatingView);
        event.setEmbeddedSdkVersion("10.5.0");
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }
}
