/*
 * Shows a dialog with the URL as its message; OK opens it through an ACTION_VIEW intent, while
 * Cancel only closes the dialog.
 */
package com.quatalor.core.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

public final class GeneralUtilities {
    private GeneralUtilities() {
    }

    /** Asks before leaving for the link (e.g. the terms) in the browser. */
    public static void showDownloadDialog(final Activity activity, final String url) {
        new AlertDialog.Builder(activity).setMessage(url)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
            .setNegativeButton(android.R.string.cancel, null).show();
    }
}
