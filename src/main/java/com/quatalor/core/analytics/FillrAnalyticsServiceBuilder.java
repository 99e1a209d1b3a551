package com.quatalor.core.analytics;

import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.model.FillrIntentBuilder;
import com.fullstory.FS;

/**
 * Builds the analytics service from a developer key and Fillr core package name, falling back to
 * the current Fillr instance when those are not supplied.
 */
public class FillrAnalyticsServiceBuilder {

	private static final String LOGTAG = "FillrAnalytics";

	/**
	 * Instance of FillrAnalytics with all the required fields pre-filled
	 */
	@Deprecated
	public static FillrAnalyticsService build() {
		return build(Fillr.getInstance());
	}

	/**
	 * Empty string check
	 */
	private static boolean empty(String str) {
		// Null and "" count as empty; a string of only spaces does not.
		return str == null || "".equals(str);
	}

	/**
	 * Instance of FillrAnalytics with all the required fields pre-filled
	 *
	 * @param developerKey ignored; the key is taken from the fillr instance object
	 */
	@Deprecated
	public static FillrAnalyticsService build(String developerKey) {

		Fillr fillr = Fillr.getInstance();
		// Without a parent activity the service is still requested, with a null key and package
		// name, after logging a warning.
		if (fillr == null || fillr.getParentActivity() == null) {
			FS.log_w(LOGTAG, "Unable to find a devKey or packageName when building the Analytics service!");
			return FillrAnalyticsService.getInstance(null, null);
		} else {
			FillrIntentBuilder intentBuilder = fillr.getIntentBuilder();
			return FillrAnalyticsService.getInstance(fillr.getDeveloperKey(), intentBuilder.getFillrCorePackageName());
		}
	}


	/**
	 * Instance of FillrAnalytics with all the required fields pre-filled
	 */
	public static FillrAnalyticsService build(Fillr fillr) {

		// Same fallback as the deprecated overload, but nothing is logged.
		if (fillr == null || fillr.getParentActivity() == null) {
			return FillrAnalyticsService.getInstance(null, null);
		} else {
			FillrIntentBuilder intentBuilder = fillr.getIntentBuilder();
			return FillrAnalyticsService.getInstance(fillr.getDeveloperKey(), intentBuilder.getFillrCorePackageName());
		}
	}


	/**
	 * Instance of FillrAnalytics with all the required fields pre-filled
	 */
	public static FillrAnalyticsService build(String developerKey, String packageName) {

		// If either value is null or empty, both are dropped and taken from the current Fillr
		// instance instead.
		if (empty(packageName) || empty(developerKey)) {
			return build(Fillr.getInstance());
		} else {
			return FillrAnalyticsService.getInstance(developerKey, packageName);
		}
	}
}
