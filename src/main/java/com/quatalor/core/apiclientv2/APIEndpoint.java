package com.quatalor.core.apiclientv2;

import com.quatalor.browsersdk.Fillr;

/**
 * The consumer API's endpoints.
 */
public enum APIEndpoint {
    /** The mapping service, shared with the headless SDK (its system property points both elsewhere). */
    MAPPINGS;

    public String url() {
        return System.getProperty(Fillr.MAPPING_ENDPOINT_PROPERTY, Fillr.DEFAULT_MAPPING_ENDPOINT);
    }
}
