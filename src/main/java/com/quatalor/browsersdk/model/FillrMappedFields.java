/*
 * Parses the mapping service's JSON answer into field entries in the order given, mapped and
 * unmapped alike; getMappedFields later filters to those with a profile path.
 */
package com.quatalor.browsersdk.model;

import com.quatalor.core.model.ModelBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mapping service's answer: every field of the form, mapped or not.
 */
public class FillrMappedFields extends ModelBase {
    public enum MappingsFlow { FILL }

    private final List<FillrMappedField> fields = new ArrayList<>();

    public static FillrMappedFields fromJson(JSONObject json) throws JSONException {
        FillrMappedFields result = new FillrMappedFields();
        // Throws JSONException when "fields" is absent, so such an answer fails rather than giving
        // an empty result.
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            // A missing or JSON-null path becomes Java null, marking the field unmapped; a missing
            // id, name or placeholder becomes an empty string.
            result.fields.add(new FillrMappedField(field.optString("id"), field.optString("name"),
                field.isNull("path") ? null : field.getString("path"), field.optString("placeholder")));
        }
        return result;
    }

    public List<FillrMappedField> getMappedFields() {
        List<FillrMappedField> mapped = new ArrayList<>();
        for (FillrMappedField field : fields) if (field.getPath() != null) mapped.add(field);
        return mapped;
    }

    /** Answers come from the service each time; none is cached. */
    public boolean isCachedResponse() {
        return false;
    }
}
