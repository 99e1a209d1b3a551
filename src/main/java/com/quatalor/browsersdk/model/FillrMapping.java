package com.quatalor.browsersdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A detected form's fields, each mapped to a profile path by the mapping service, with the
 * profile values that fill them.
 */
public class FillrMapping {
    /** One form field: how the page names it and the profile path it maps to (null: unmapped). */
    public static class Field {
        public final String id;
        public final String name;
        public final String path;
        String value;

        public Field(String id, String name, String path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }

        public String getValue() {
            return value;
        }
    }

    private final List<Field> fields;

    public FillrMapping(List<Field> fields) {
        this.fields = fields;
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /** Takes the profile, keyed by profile path: each mapped field gets its value. */
    public void setProfileData(Map<String, String> profile) {
        for (Field field : fields) {
            field.value = field.path == null ? null : profile.get(field.path);
        }
    }

    /** The fields that have a value to write, as the page's fill script reads them. */
    public List<Field> getFilledFields() {
        List<Field> filled = new ArrayList<>();
        for (Field field : fields) {
            if (field.value != null) filled.add(field);
        }
        return filled;
    }

    /** {"fields":[{id, name, path, value}]}, value present where the profile gave one. */
    public JSONObject getFormMappings() {
        JSONArray array = new JSONArray();
        try {
            for (Field field : fields) {
                array.put(new JSONObject().put("id", field.id).put("name", field.name)
                    .put("path", field.path == null ? JSONObject.NULL : field.path)
                    .put("value", field.value == null ? JSONObject.NULL : field.value));
            }
            return new JSONObject().put("fields", array);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
