/*
 * Abstract base for the per-screen analytics classes: it holds the Context used when sending, and
 * its default sendEvent only logs an error.
 */
package com.quatalor.core.analytics;

import android.content.Context;

import com.fullstory.FS;

public abstract class FillrScreenBaseAnalytics {
	protected Context mContext;

	public FillrScreenBaseAnalytics(Context context) {
		mContext = context;
	}

	public void sendEvent(int screenId, String... values) {
		FS.log_e(this.getClass().getSimpleName(), "Error - Please check analytics method");
	}
}
