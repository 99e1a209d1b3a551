/*
 * Small static helpers: dp-to-pixel conversion, the loaded schema's version, and hiding the soft
 * keyboard.
 */
package net.nordedex.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quatalor.core.FillrSchemaConfig;

public final class HelperFunctions {
    private HelperFunctions() {
    }

    public static float dp2px(Resources resources, float dp) {
        // Scales by display density: 16 dp on a 2.0-density screen gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static String getSchemaVersion(Context context) {
        // The version comes from FillrSchemaConfig.schema, not from the context.
        return FillrSchemaConfig.schema.getVersion();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view or no input manager service, nothing happens.
        if (focus != null && manager != null) manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
}
