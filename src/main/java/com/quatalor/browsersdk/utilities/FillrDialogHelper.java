/*
 * Builds two prompts: a fixed save-password alert, and a tooltip bubble placed above an anchor
 * view. showToolbarToolTip gets its text, bubble background and arrow drawable from three private
 * helpers, then inflates the bubble layout. It wires the bubble's close button to dismiss the
 * tooltip and its fill button to the caller's listener, then shows the tooltip and returns it. The
 * tooltip's dismiss listener records completion through EmbeddedBrowser.markTooltipAsCompleted.
 */
package com.quatalor.browsersdk.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.quatalor.browsersdk.EmbeddedBrowser;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.R;
import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.browsersdk.tooltip.SimpleTooltip;
import com.fullstory.FS;

public class FillrDialogHelper {

    /**
     * Show a dialog to prompt the user to save to local profile
     * @param context
     */
    public static void showSaveToProfilePrompt(Context context) {
        // Both buttons below get null listeners, so with the platform AlertDialog a tap only
        // closes the dialog and this method stores nothing.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle("Save Password?");
        alertDialogBuilder.setIcon(R.drawable.com_quatalor_icon_toolbar_sdk);
        alertDialogBuilder.setMessage("Do you want Fillr Secure Autofill to remember this password");
        alertDialogBuilder.setPositiveButton("Save", null);
        alertDialogBuilder.setNegativeButton("No thanks", null);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Show a simple tooltips with basic explanation for the toolbar
     * @param context
     * @param anchor the autofill button on the toolbar
     * @param onClickListener onClickListener for the anchor view
     * @return SimpleTooltip
     */
    public static SimpleTooltip showToolbarToolTip(final Context context, View anchor, View.OnClickListener onClickListener,
                                                   FillrBrowserProperties fillrBrowserProperties) {
        String toolTipText;
        // The embedded browser value from the singleton picks both drawables below. Any value
        // other than the one constant tested in the helpers, null included, gets the generic
        // drawables.
        EmbeddedBrowser rakutenBidHelper = Fillr.getInstance().getEmbeddedBrowser();
        toolTipText = getToolTipText(context, fillrBrowserProperties);
        // The same drawable id is used twice: as the fill button's background resource and as the
        // builder's backgroundColor argument.
        int tooltipBg = getTooltipBgColor(rakutenBidHelper);
        int arrow = getArrowDownBg(rakutenBidHelper);

        // Inflate the view
        View contentView = LayoutInflater.from(context).inflate(R.layout.com_quatalor_autofill_rakuten_helper_bubble, null);
        View dismiss = contentView.findViewById(R.id.com_quatalor_rakuten_btn_close);
        View btnFill = contentView.findViewById(R.id.com_quatalor_rakuten_button);
        ImageView arrowDown = (ImageView) contentView.findViewById(R.id.btnArrowDown);

        // Set the views
        btnFill.setBackgroundResource(tooltipBg);
        FS.Resources_setImageResource(arrowDown, arrow);

        // Show the tooltip
        final SimpleTooltip toolTip = new SimpleTooltip.Builder(context)
                .contentView(contentView, R.id.txt_try_rakuten)
                .anchorView(anchor)
                .text(toolTipText)
                .gravity(Gravity.TOP)
                .animated(false)
                .showArrow(false)
                .backgroundColor(tooltipBg)
                .margin(0f)
                .transparentOverlay(true)
                .dismissOnInsideTouch(false)
                .dismissOnOutsideTouch(true)
                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(SimpleTooltip tooltip) {
                        // The close button below dismisses through this same listener, so closing
                        // the bubble also marks the tooltip as completed. The builder is set with
                        // dismissOnInsideTouch(false) and dismissOnOutsideTouch(true).
                        EmbeddedBrowser.markTooltipAsCompleted(context);
                    }
                }).build();

        // Add click listener to dismiss button
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toolTip must be final and already built before this listener can capture it.
                toolTip.dismiss();
            }
        });

        // The caller's listener is attached unchanged and does not dismiss the tooltip by itself.
        btnFill.setOnClickListener(onClickListener);

        toolTip.show();

        return toolTip;
    }

    /**
     * An == comparison with a null helper goes to the else branch, so null gets the generic arrow.
     */
    private static int getArrowDownBg(EmbeddedBrowser helper) {
        if (helper == EmbeddedBrowser.RAKUTEN) {
            return R.drawable.icn_arrow_down;
        } else {
            return R.drawable.icn_arrow_down_generic;
        }
    }

    /**
     * Null or any other browser value falls through to the generic background.
     */
    private static int getTooltipBgColor(EmbeddedBrowser helper) {
        if (helper == EmbeddedBrowser.RAKUTEN) { // Rakuten
            return R.drawable.com_quatalor_rakuten_helper_tutorial_bg;
        } else {
            return R.drawable.com_quatalor_generic_helper_tutorial_bg;
        }
    }

    private static String getToolTipText(Context context, FillrBrowserProperties fillrBrowserProperties) {
        String toolbarName;
        // Short-circuit evaluation means getToolbarName is only called when the properties are
        // non-null, and its result is captured in toolbarName for the later check. A
        // whitespace-only name is not empty, so it is passed through to the formatted string.
        if (context == null || fillrBrowserProperties == null || (toolbarName = fillrBrowserProperties.getToolbarName()) == null || toolbarName.isEmpty()) {
            return "Try Autofill"; // as fallback, make sure tool tip is displayed anyway
        }
        // Example: a toolbar name of "Quick Fill" is inserted into the formatted string resource.
        // A null context, null properties, or a null or empty name all return the fixed fallback
        // above.
        return context.getString(R.string.com_quatalor_try_new_tooltip, toolbarName);
    }
}
