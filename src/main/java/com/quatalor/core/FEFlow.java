package com.quatalor.core;

import android.content.DialogInterface;

/**
 * Runs the screens' steps through the integrator's UI flow.
 */
public class FEFlow {
    private final UIFlow flow;

    public FEFlow(UIFlow flow) {
        this.flow = flow;
    }

    public void showTour(BaseActionbarActivity activity, DialogInterface.OnDismissListener onDismissListener) {
        flow.showTour(activity, onDismissListener);
    }
}
