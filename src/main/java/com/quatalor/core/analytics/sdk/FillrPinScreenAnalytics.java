/*
 * Sends analytics events for the PIN screens. sendEvent maps each of five integer ids (0 to 4) to
 * a private method that fills one AnalyticsEvent with fixed screen, category, action, label and
 * SDK version strings and sends it through the service built from the shared Fillr instance. Only
 * the auth event depends on state: it reads the injected authentication store to label whether a
 * PIN is set. Unknown ids only log an error.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;
import com.fullstory.FS;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

public class FillrPinScreenAnalytics extends FillrScreenBaseAnalytics {

	/**
	 * Ids accepted by sendEvent; they must stay distinct because each one is a case label in the
	 * switch.
	 */
	public static final int pinScreenInit = 0;
	public static final int pinScreenAuth = 1;
	public static final int pinScreenInitSDK = 2;
	public static final int create1stPin = 3;
	public static final int createConfirmPin = 4;
	private static final String mActivityDefault = "PIN_ACTIVITY_DEFAULT";
	private static final String mSDKSignUpScreen = "SDK-SignUp Pin Screen";

	/**
	 * Read only by pinScreenAuth; it may be null, in which case that event reports PIN_OFF.
	 */
	AuthenticationStore_ mAuthStore;

	public FillrPinScreenAnalytics(Context context, AuthenticationStore_ authenticationStore_) {
		super(context);
		mAuthStore = authenticationStore_;
	}

	private void create1stPin() {
		AnalyticsEvent analyticsEvent = new AnalyticsEvent();
		analyticsEvent.setScreen(mSDKSignUpScreen);
		analyticsEvent.setCategory("PIN_ACTIVITY");
		analyticsEvent.setAction("Pin Entry Event 1");
		analyticsEvent.setLabel("Pin Entry Event 1");
		analyticsEvent.setEmbeddedSdkVersion("10.5.0");
		// The no-argument build() uses Fillr.getInstance(); with no instance or no parent
		// activity, the service gets a null developer key and package name.
		FillrAnalyticsServiceBuilder.build().sendEvent(mContext, analyticsEvent);
	}

	private void createConfirmPin() {
		AnalyticsEvent analyticsEvent = new AnalyticsEvent();
		analyticsEvent.setScreen(mSDKSignUpScreen);
		analyticsEvent.setCategory("PIN_ACTIVITY");
		analyticsEvent.setAction("Pin Entry Event 2");
		analyticsEvent.setLabel("Pin Entry Event 2");
		analyticsEvent.setEmbeddedSdkVersion("10.5.0");
		FillrAnalyticsServiceBuilder.build().sendEvent(mContext, analyticsEvent);
	}

	private void pinScreenAuth() {
		AuthenticationStore auth = mAuthStore;

		// PIN_ON only when a store exists and returns a non-null encrypted PIN; a null store or a
		// null PIN both give PIN_OFF.
		String pinState = (auth != null && auth.getEncrptedPin() != null) ? "PIN_ON" : "PIN_OFF";

		AnalyticsEvent analyticsEvent = new AnalyticsEvent();
		analyticsEvent.setScreen("SDK Pin Screen");
		analyticsEvent.setCategory("FILLAPP_AUTH");
		analyticsEvent.setAction("LOGIN");
		analyticsEvent.setLabel(pinState);
		analyticsEvent.setEmbeddedSdkVersion("10.5.0");
		FillrAnalyticsServiceBuilder.build().sendEvent(mContext, analyticsEvent);
	}

	private void pinScreenInit() {
		AnalyticsEvent analyticsEvent = new AnalyticsEvent();
		analyticsEvent.setScreen("SDK Pin Screen");
		analyticsEvent.setCategory("PIN_ACTIVITY");
		analyticsEvent.setAction("LOGIN");
		analyticsEvent.setLabel("SDK SignUp Screen");
		analyticsEvent.setEmbeddedSdkVersion("10.5.0");
		FillrAnalyticsServiceBuilder.build().sendEvent(mContext, analyticsEvent);
	}

	private void pinScreenInitSDK() {
		AnalyticsEvent analyticsEvent = new AnalyticsEvent();
		analyticsEvent.setScreen(mSDKSignUpScreen);
		analyticsEvent.setCategory("PIN_ACTIVITY");
		analyticsEvent.setAction("Pin Entry View");
		analyticsEvent.setLabel("Pin Entry View");
		analyticsEvent.setEmbeddedSdkVersion("10.5.0");
		FillrAnalyticsServiceBuilder.build().sendEvent(mContext, analyticsEvent);
	}


	@Override
	public void sendEvent(int screenId, String... values) {
		// Case order has no effect, and the values varargs is ignored for every id.
		switch (screenId) {

			case pinScreenInitSDK:
				pinScreenInitSDK();
				break;

			case pinScreenInit:
				pinScreenInit();
				break;

			case pinScreenAuth:
				pinScreenAuth();
				break;

			case create1stPin:
				create1stPin();
				break;

			case createConfirmPin:
				createConfirmPin();
				break;

			default:
				FS.log_e(this.getClass().getSimpleName(), "Error - Please check analytics method");
		}
	}
}
