/*
 * Sends one analytics event per start intent, on the fill screen with category "Performance"; the
 * action is "Filled" only when the PerformanceStatsServiceFilled extra is true. A null intent
 * sends nothing, every start ends with stopSelf for its own startId, the service is not restarted
 * if killed, and binding returns null.
 */
package com.quatalor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;

/**
 * Reports how a fill went (filled or cancelled, its id and the mapping time) as an analytics event.
 */
public class PerformanceStatsService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            AnalyticsEvent event = new AnalyticsEvent(FillrAnalyticsScreen.FILL_SCREEN, "Performance",
                intent.getBooleanExtra("PerformanceStatsServiceFilled", false) ? "Filled" : "Cancelled");
            // Absent extras give the label "null 0.0 ms".
            event.setLabel(intent.getStringExtra("PerformanceStatsServiceFillID") + " "
                + intent.getDoubleExtra("PerformanceStatsServiceElapsedTime", 0) + " ms");
            event.setEmbeddedSdkVersion("10.5.0");
            FillrAnalyticsServiceBuilder.build().sendEvent(this, event);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
