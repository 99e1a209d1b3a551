/*
 * Default UIFlow: supplies the approve-footer layout, decides whether the tutorial is due, shows
 * the missing-fields dialog and a more-info dialog when the footer is tapped. The tutorial state
 * is one boolean in the default SharedPreferences under FETutorialDefault.PREF_KEY_TUTORIAL.
 * shouldShowTutorial reads it, showTour uses that check before building an FETutorialDefault, and
 * markTutorialAsComplete writes it through FETutorialDefault's static helper.
 */
package com.quatalor.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.model.FillrBrowserProperties;

import net.nordedex.helper.DialogUtil;

public class FEDefaultFlow implements UIFlow {
    @Override
    public int getFormApproveFooter() {
        return R.layout.com_quatalor_form_approve_footer;
    }

    @Override
    public boolean shouldShowTutorial(final Context context) {
        // A null context counts as not seen, so the method returns true.
        if (context != null) {
            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            final boolean tutorialSeen = preferences.getBoolean(
                    FETutorialDefault.PREF_KEY_TUTORIAL, false);
            // A missing key reads as false, so the tutorial is shown until something writes true.
            return !tutorialSeen;

        }
        return true;
    }

    @Override
    public void showMissingFieldsDialog(Activity _activity, String _title, String _msg, String _posBtnName, String _negBtnName, DialogInterface.OnClickListener _posButtonClick, DialogInterface.OnClickListener _negButtonClick, CompoundButton.OnCheckedChangeListener _checkListener) {
        // All arguments go to DialogUtil unchanged; this class adds no logic of its own.
        DialogUtil.showFillDialog(_activity, _title,
                _msg, _posBtnName, _negBtnName, _posButtonClick,
                _negButtonClick, _checkListener);
    }

    @Override
    public void onFormApproveFooterTapped(Activity activity, View v) {
        FillrBrowserProperties fillrBrowserProperties = Fillr.getInstance().getBrowserProps();
        // When the singleton has no browser properties, a footer tap does nothing.
        if (fillrBrowserProperties != null) {
            String browserName = fillrBrowserProperties.getBrowserName();
            // The browser name is inserted twice, the second time in possessive form. Example:
            // "Acme" gives "Acme" and "Acme's". A null name formats as "null's".
            String messageBody = activity.getString(R.string.com_quatalor_more_info_body, browserName, String.format("%s's", browserName));
            final Dialog dialog = new Dialog(activity);
            // This request must come before setContentView, which the platform requires for window
            // features.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.com_quatalor_more_info);

            View view = dialog.findViewById(R.id.outer_frame);
            TextView txtView = (TextView) view.findViewById(R.id.txtFooterInfoBody);
            txtView.setText(messageBody);

            // The transparent window background leaves only the inflated layout's own frame
            // visible.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            Button closeButton = (Button) view.findViewById(R.id.btn_close);

            // The dialog is a final local, captured here so the close button can dismiss it.
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void showTour(BaseActionbarActivity baseActionbarActivity, DialogInterface.OnDismissListener onDismissListener) {
        // When the flag is already set, no tour is built and the given dismiss listener is never
        // called.
        if (shouldShowTutorial(baseActionbarActivity)) {
            FETutorialDefault fetd = new FETutorialDefault(baseActionbarActivity);
            fetd.showTour(onDismissListener);
        }
    }

    @Override
    public void markTutorialAsComplete(Context context) {
        // This writes the flag that shouldShowTutorial reads, so later showTour calls do nothing.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        FETutorialDefault.markTutorialAsCompleted(preferences);
    }
}
