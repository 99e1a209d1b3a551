/*
 * Joins a list of service error messages with newlines, so two messages become one two-line text.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public final class FillrMappingsHelper {
    private FillrMappingsHelper() {
    }

    /** The service's messages, one a line. */
    public static String getErrorMessage(List<String> messages, Context context) {
        return TextUtils.join("\n", messages);
    }
}
