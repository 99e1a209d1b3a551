/*
 * Builds and shows AlertDialogs: a one-button message, optionally cancellable, and a fill prompt
 * with an optional negative button and an opt-out checkbox. Each method returns the dialog already
 * shown.
 */
package net.nordedex.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The autofill screens' message dialogs.
 */
public final class DialogUtil {
    private DialogUtil() {
    }

    /**
     * Cancelable false means back presses and taps outside do not dismiss it; only the button
     * closes it.
     */
    public static AlertDialog showGenericDialogNonCancellable(Activity activity, String title, String body, String positive,
            DialogInterface.OnClickListener listener) {
        return showGenericDialog(activity, title, body, positive, listener, false);
    }

    public static AlertDialog showGenericDialog(Activity activity, String title, String body, String positive,
            DialogInterface.OnClickListener listener, boolean cancelable) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(body).setPositiveButton(positive, listener)
            .setCancelable(cancelable).show();
    }

    /** With a check listener, a "don't ask again" box goes under the message. */
    public static AlertDialog showFillDialog(Activity activity, String title, String message, String positive, String negative,
            DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick,
            CompoundButton.OnCheckedChangeListener checkListener) {
        // The fill dialog is never cancellable, so the user must pick a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(positive, positiveClick).setCancelable(false);
        // A null negative label leaves the dialog with one button and negativeClick unused.
        if (negative != null) builder.setNegativeButton(negative, negativeClick);
        if (checkListener != null) {
            CheckBox box = new CheckBox(activity);
            box.setText("Don't ask again");
            box.setOnCheckedChangeListener(checkListener);
            // setView places the checkbox below the message; the listener fires on each toggle,
            // not on dismissal.
            builder.setView(box);
        }
        return builder.show();
    }
}
