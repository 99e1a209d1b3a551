/*
 * Sends the home screen's dashboard-view analytics event. sendEvent maps screen id 0 to one
 * AnalyticsEvent with fixed screen, action and SDK version strings, sent through the service that
 * the deprecated builder makes from the shared Fillr instance.
 */
package com.quatalor.core.analytics.app;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;
import com.fullstory.FS;

public class FillrHomeScreenAnalytics extends FillrScreenBaseAnalytics {

	public static final int DASHBOARD_VIEW_EVENT = 0;

	public FillrHomeScreenAnalytics(Context context) {
		super(context);
	}

	private void dashboardViewed() {

		AnalyticsEvent analyticsEvent = new AnalyticsEvent();
		analyticsEvent.setScreen("Home Screen");
		analyticsEvent.setAction("Dashboard View");
		analyticsEvent.setEmbeddedSdkVersion("10.5.0");
		FillrAnalyticsServiceBuilder.build().sendEvent(mContext, analyticsEvent);
	}

	@Override
	public void sendEvent(int screenId, String... values) {
		// The values arguments are never read, and any id other than 0 only logs an error.
		switch (screenId) {
			case DASHBOARD_VIEW_EVENT:
				dashboardViewed();
				break;

			default:
				FS.log_e(this.getClass().getSimpleName(), "Error - Please check analytics method");

		}
	}
}
