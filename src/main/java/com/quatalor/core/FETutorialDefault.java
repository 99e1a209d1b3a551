/*
 * Shows a three-slide tour in a full-screen dialog with fade transitions, and records completion
 * when the last slide is finished. The next buttons advance a ViewFlipper. The done button on
 * slide 3 sets nextTapped and starts a delayed fade-out. At the end of that fade,
 * onLastTourSlideViewed sends an analytics event, dismisses the dialog and sets the preference
 * flag. FEDefaultFlow reads that flag to skip the tour.
 */
package com.quatalor.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;

public class FETutorialDefault {

    protected BaseActionbarActivity hostingActivity = null;
    /**
     * The same key is read by FEDefaultFlow.shouldShowTutorial.
     */
    public static final String PREF_KEY_TUTORIAL = "com_quatalor_rakuten_tutorial_seen";
    /**
     * Holds the dialog most recently created by showTour, so a later call can dismiss it first.
     */
    Dialog dialog;
    /**
     * Set once the done fade starts. showTour never clears it, so it stays true for the life of
     * this instance and later next taps are ignored.
     */
    protected boolean nextTapped = false;
    protected final SharedPreferences preferences;

    public FETutorialDefault(BaseActionbarActivity _baseActivity) {

        hostingActivity = _baseActivity;
        // This is the default preference store, the same one FEDefaultFlow reads.
        preferences = PreferenceManager.getDefaultSharedPreferences(hostingActivity);
    }

    public static void markTutorialAsCompleted(SharedPreferences preferences) {
        if (preferences != null) {
            // A null store is a no-op. apply() commits the edit asynchronously.
            preferences.edit().putBoolean(PREF_KEY_TUTORIAL, true).apply();
        }
    }
    /**
     * Runs when the fade-out ends. Dismissing the dialog fires the OnDismissListener given to
     * showTour.
     */
    private void onLastTourSlideViewed(Dialog dialog) {
        sendTourCompletedAnalyticEvent(hostingActivity);
        dialog.dismiss();
        markTutorialAsCompleted(preferences);
    }

    protected void sendTourCompletedAnalyticEvent(Context context) {
        final AnalyticsEvent analyticsEvent = new AnalyticsEvent();
        analyticsEvent.setScreen(FillrAnalyticsScreen.FILL_SCREEN);
        analyticsEvent.setCategory("Fill Tour");
        analyticsEvent.setAction("Tour Completed");
        analyticsEvent.setEmbeddedSdkVersion("10.5.0");
        // A new analytics service is built for each event.
        FillrAnalyticsServiceBuilder.build().sendEvent(context,analyticsEvent);
    }

    public Dialog showTour(DialogInterface.OnDismissListener onDismissListener) {
        // Only one tour dialog per instance stays open, because the previous one is dismissed
        // before a new one is built.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new Dialog(hostingActivity, android.R.style.Theme_Black_NoTitleBar);
        // Must come before setContentView below, as the platform requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setWindowAnimations(R.style.tour_dialog_entry_animation);
        }
        dialog.setContentView(R.layout.tour_main_dialog);
        dialog.setOnDismissListener(onDismissListener);
        // The layout must provide the flipper, all three buttons and the tour_slide_3 id; a
        // missing view makes the findViewById calls below return null.
        final ViewFlipper viewFlipper = (ViewFlipper) dialog.findViewById(R.id.tour_view_flipper);

        Animation in = AnimationUtils.loadAnimation(hostingActivity, R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(hostingActivity, R.anim.fade_out);

        viewFlipper.setInAnimation(in);
        viewFlipper.setOutAnimation(out);

        View.OnClickListener nextButtonClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After done is tapped, next clicks do nothing while the fade-out plays.
                if (!nextTapped) {
                    viewFlipper.showNext();
                }
            }
        };
        // The two next buttons share one listener, and each tap advances one slide.
        viewFlipper.findViewById(R.id.btn_tour_one_next).setOnClickListener(nextButtonClicked);
        viewFlipper.findViewById(R.id.btn_tour_two_next).setOnClickListener(nextButtonClicked);
        viewFlipper.findViewById(R.id.btn_tour_three_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done button acts only while slide 3 is current.
                if (viewFlipper.getCurrentView().getId() == R.id.tour_slide_3) {
                    nextTapped = true;
                    Animation tourFadeOut = AnimationUtils.loadAnimation(hostingActivity, R.anim.fade_out);
                    tourFadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            onLastTourSlideViewed(dialog);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // The fade starts 500 ms after the tap, and completion happens only when it
                    // ends.
                    tourFadeOut.setStartOffset(500);
                    // Clears any running animation on the flipper before the closing fade starts.
                    viewFlipper.clearAnimation();
                    viewFlipper.startAnimation(tourFadeOut);
                }
            }
        });

        // The dialog is shown only while the activity reports itself active, but it is returned
        // either way. An inactive caller therefore gets a built dialog that was never shown.
        if (hostingActivity.isActive())
            dialog.show();
        return dialog;
    }
}
