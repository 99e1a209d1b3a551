/*
 * Wraps one mapping answer for a single fill under a random id fixed at construction, offering its
 * mapped fields as a list, as a map keyed by profile path, or as JSON with the id and domain. The
 * domain is the referrer name when the activity is a form-approve screen and empty otherwise.
 */
package com.quatalor.browsersdk.model;

import android.app.Activity;

import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fill: the mapped fields of a mapping answer, under an id of their own.
 */
public class FillrMappingProcessor {
    private final Activity activity;
    private final FillrMappedFields mappedFields;
    private final String fillId = UUID.randomUUID().toString();

    public FillrMappingProcessor(Activity activity, FillrMappedFields mappedFields) {
        this.activity = activity;
        this.mappedFields = mappedFields;
    }

    /** The fields that have a profile path; null when none has. */
    public List<FillrMappedField> getFieldsWithData() {
        List<FillrMappedField> mapped = mappedFields.getMappedFields();
        // Null rather than an empty list, so callers test for null to see that nothing can be
        // filled.
        return mapped.isEmpty() ? null : mapped;
    }

    /** Profile path -> field. */
    public Map<String, FillrMappedField> getFieldNamespaces() {
        Map<String, FillrMappedField> byPath = new LinkedHashMap<>();
        // Fields sharing a path overwrite earlier ones; the map keeps first-seen path order.
        for (FillrMappedField field : mappedFields.getMappedFields()) byPath.put(field.getPath(), field);
        return byPath;
    }

    public JSONObject getMappingInfo() {
        JSONArray fields = new JSONArray();
        try {
            for (FillrMappedField field : mappedFields.getMappedFields()) {
                fields.put(new JSONObject().put("id", field.getId()).put("name", field.getName()).put("path", field.getPath()));
            }
            return new JSONObject().put("fillId", fillId).put("domain", getDomain()).put("fields", fields);
        } catch (JSONException e) {
            // Any JSON failure yields an empty object rather than a partial one.
            return new JSONObject();
        }
    }

    public String getFillId() {
        return fillId;
    }

    /** The app that asked for the fill. */
    public String getDomain() {
        return activity instanceof FillrBaseFormApproveActivity
            ? String.valueOf(((FillrBaseFormApproveActivity) activity).getSDKPackageReferrerName()) : "";
    }
}
