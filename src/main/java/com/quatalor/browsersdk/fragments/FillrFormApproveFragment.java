/*
 * Builds the approve page, registers itself with the host activity as the listener for mapped
 * fields, and when they arrive lists one label and one editable value per field, prefilled from
 * the profile store. showFillPrompt later walks that list to read the edited values back, writes
 * the changed ones to the profile, returns all of them as JSON in the result intent and finishes
 * the host.
 */
package com.quatalor.browsersdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.browsersdk.model.FillrMappedField;
import com.quatalor.browsersdk.model.FillrMappingProcessor;
import com.quatalor.core.FEDefaultFlow;
import com.quatalor.core.UIFlow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore_;

import org.json.JSONObject;

/**
 * The approve step: each field the mapping service mapped, with the profile's value (which the user may change).
 * The Fill button sends the values back to the app that asked; going back cancels.
 */
public class FillrFormApproveFragment extends FillrBSDKBaseFragment implements FillrBaseFormApproveActivity.FieldsRequestedListener {
    public static final String EXTRA_FILL_VALUES = "com.quatalor.fillvalues";
    private final UIFlow flow = new FEDefaultFlow();
    private LinearLayout fieldList;
    private FillrMappingProcessor processor;
    private String selectedArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = page("Approve your details");
        fieldList = new LinearLayout(requireContext());
        fieldList.setOrientation(LinearLayout.VERTICAL);
        page.addView(fieldList);
        // The footer layout and its tap handling come from the default UI flow, not from this
        // class.
        View footer = inflater.inflate(flow.getFormApproveFooter(), page, false);
        footer.setOnClickListener(v -> flow.onFormApproveFooterTapped(requireActivity(), v));
        page.addView(footer);
        // The fragment requests fields itself only when the arguments carry this flag; otherwise
        // it waits for startProcess to be called.
        if (getArguments() != null && getArguments().getBoolean("com.quatalor.startfillrprocess")) startProcess();
        return page;
    }

    /** Asks the mapping service for the form's fields. */
    public void startProcess() {
        host().getMappedFieds(this);
    }

    @Override
    public void onFieldsReceived(FillrMappingProcessor processor) {
        // Kept so that showProcessedElements can run again later and rebuild the list from the
        // same fields.
        this.processor = processor;
        showProcessedElements();
        setDefaultApproveScreen();
        host().enableActionButtons(true);
        host().showTourDialog(null);
    }

    public void showProcessedElements() {
        List<FillrMappedField> fields = processor != null ? processor.getFieldsWithData() : null;
        // Before onCreateView, or before any fields have arrived, there is nothing to draw, so the
        // call does nothing.
        if (fieldList == null || fields == null) return;
        fieldList.removeAllViews();
        ProfileStore_ profile = ProfileStore_.getInstance_(requireContext());
        for (FillrMappedField field : fields) {
            TextView label = new TextView(requireContext());
            // Fields without a name are labelled by their id; for example, name "" and id "email1"
            // shows "email1".
            label.setText(field.getName().isEmpty() ? field.getId() : field.getName());
            label.setTextColor(Color.DKGRAY);
            EditText value = new EditText(requireContext());
            value.setText(profile.getValue(field.getPath()));
            value.setTextColor(Color.BLACK);
            // The tag lets showFillPrompt tell value boxes from labels and find the field behind
            // each box.
            value.setTag(field);
            fieldList.addView(label);
            fieldList.addView(value);
        }
    }

    public void setDefaultApproveScreen() {
        host().setHeaderTitle("Approve your details");
    }

    public void userSelectedArray(String selection) {
        selectedArray = selection;
    }

    /** Fills: the values (field id -> value) go back in the result, changed ones into the profile. */
    public void showFillPrompt() {
        ProfileStore_ profile = ProfileStore_.getInstance_(requireContext());
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < fieldList.getChildCount(); i++) {
            // Labels carry no tag, so only the EditText children are read.
            if (!(fieldList.getChildAt(i).getTag() instanceof FillrMappedField)) continue;
            FillrMappedField field = (FillrMappedField) fieldList.getChildAt(i).getTag();
            String value = ((EditText) fieldList.getChildAt(i)).getText().toString();
            // Only edited values are written back; unchanged ones leave the profile untouched.
            if (!value.equals(profile.getValue(field.getPath()))) profile.setValue(field.getPath(), value);
            // The key falls back from id to name, the reverse of the label's order. A field with
            // id "" and name "zip" is keyed "zip", and when two fields share a key, the later
            // value wins.
            values.put(field.getId().isEmpty() ? field.getName() : field.getId(), value);
        }
        host().sendFillPerformance(values);
        host().setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_FILL_VALUES, new JSONObject(values).toString()));
        host().finish();
    }

    /** There is no earlier step of the approve screen: going back cancels the fill. */
    public void movePrevious() {
        host().cancelAndCloseProcess();
    }
}
