/*
 * Collects the mapping request's settings through chained setters, each returning this, and turns
 * them into one JSON object in buildJson, adding the host app's package name from the context.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mapping request: the form's fields (as the page collected them) with the keys and the schema version.
 */
public class FillrMappingPayloadBuilder {
    private final Context context;
    /**
     * Text of a JSON array of the form's fields, parsed only in buildJson, where bad text raises
     * JSONException.
     */
    private final String fields;
    private String schemaVersion;
    private String devKey;
    private String secretKey;
    private boolean whitelistDisabled;
    private FillrMappedFields.MappingsFlow flow;

    public FillrMappingPayloadBuilder(Context context, String fields) {
        this.context = context;
        this.fields = fields;
    }

    public FillrMappingPayloadBuilder setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
        return this;
    }

    public FillrMappingPayloadBuilder setDevKey(String devKey) {
        this.devKey = devKey;
        return this;
    }

    public FillrMappingPayloadBuilder setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public FillrMappingPayloadBuilder setWhitelistDisabled(boolean whitelistDisabled) {
        this.whitelistDisabled = whitelistDisabled;
        return this;
    }

    public FillrMappingPayloadBuilder setMappingFlow(FillrMappedFields.MappingsFlow flow) {
        this.flow = flow;
        return this;
    }

    public JSONObject buildJson() throws JSONException {
        // JSONObject.put with a null value drops the key, so unset keys, schema version or flow
        // are left out; whitelistDisabled is always sent, false unless set.
        return new JSONObject().put("devKey", devKey).put("secretKey", secretKey).put("fields", new JSONArray(fields))
            .put("schemaVersion", schemaVersion).put("whitelistDisabled", whitelistDisabled)
            .put("flow", flow != null ? flow.name() : null).put("package", context.getPackageName());
    }
}
