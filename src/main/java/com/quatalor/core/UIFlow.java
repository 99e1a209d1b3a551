/*
 * Lists the hooks an integrating browser implements to change the autofill screens: the approve
 * screen's footer and its tap, the tutorial check, tour and completion mark, and the
 * missing-fields dialog with its buttons and checkbox.
 */
package com.quatalor.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

/**
 * The parts of the autofill screens an integrating browser can change.
 */
public interface UIFlow {
    int getFormApproveFooter();

    boolean shouldShowTutorial(Context context);

    void showMissingFieldsDialog(Activity activity, String title, String msg, String posBtnName, String negBtnName,
            DialogInterface.OnClickListener posButtonClick, DialogInterface.OnClickListener negButtonClick,
            CompoundButton.OnCheckedChangeListener checkListener);

    void onFormApproveFooterTapped(Activity activity, View v);

    void showTour(BaseActionbarActivity activity, DialogInterface.OnDismissListener onDismissListener);

    void markTutorialAsComplete(Context context);
}
