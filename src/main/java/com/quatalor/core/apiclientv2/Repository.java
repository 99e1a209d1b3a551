package com.quatalor.core.apiclientv2;

import com.quatalor.browsersdk.model.FillrMappedFields;

import org.json.JSONObject;

/**
 * The consumer API calls the screens make.
 */
public class Repository {
    /** The mapping service's code for a form with no field it can fill. */
    public static final int NO_FIELDS_DETECTED = 450;
    private final ConsumerAPIClientImp client;

    public Repository(ConsumerAPIClientImp client) {
        this.client = client;
    }

    /** Maps the form's fields to profile paths; a form with none mapped is an error, NO_FIELDS_DETECTED. */
    public void getMappingFields(String stageName, int requestCode, JSONObject payload, ConsumerAPIClientListener listener) {
        client.post(requestCode, APIEndpoint.MAPPINGS, stageName, payload, listener, json -> {
            FillrMappedFields fields = FillrMappedFields.fromJson(json);
            if (fields.getMappedFields().isEmpty()) {
                throw new ConsumerClientException(NO_FIELDS_DETECTED, "No form fields to fill were detected.");
            }
            return fields;
        });
    }
}
