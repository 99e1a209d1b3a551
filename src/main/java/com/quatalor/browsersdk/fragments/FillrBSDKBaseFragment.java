package com.quatalor.browsersdk.fragments;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.core.BaseFragment;

/**
 * A step of the autofill screens, inside FillrBaseFormApproveActivity.
 */
public class FillrBSDKBaseFragment extends BaseFragment {
    protected FillrBaseFormApproveActivity host() {
        return (FillrBaseFormApproveActivity) requireActivity();
    }

    /** A plain page: its title on top, then what the step adds. */
    protected LinearLayout page(String title) {
        LinearLayout page = new LinearLayout(requireContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        page.setPadding(32, 32, 32, 32);
        TextView heading = new TextView(requireContext());
        heading.setText(title);
        heading.setTextColor(Color.BLACK);
        heading.setTextSize(20);
        page.addView(heading);
        return page;
    }
}
