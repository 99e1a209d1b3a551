/*
 * Lists the schema versions, each with a major number, endpoint path, description, file name and
 * full version string. getEndPoint joins a base URL, the major version, the endpoint, an optional
 * context suffix and the compressed-file postfix into a download URL and logs it. The static field
 * schema picks the version currently in use.
 */
package com.quatalor.core;

import com.fullstory.FS;

/**
 * Configuration for the Fillr data schema
 */
public enum FillrSchemaConfig {
    SCHEMA_V1(1, "/fillr-schema", "version 1 of the schema", "fillr-schema.xsd", "1.0"),
    SCHEMA_V2(2, "/fillr-schema", "version 2 of the schema", "fillr-schema.xsd", "2.0"),
    SCHEMA_V3(3, "/fillr-schema", "version 3 of the schema", "fillr-schema.xsd", "3.0"),
    SCHEMA_V4(4, "/fillr-schema", "version 4 of the schema", "fillr-schema.xsd", "4.69"),
    SCHEMA_V5(5, "/fillr-schema", "version 5 of the schema (usernames)", "fillr-schema.xsd", "5.0");

    public static final int TIME_OUT = 10000;

    private static final String TAG = FillrSchemaConfig.class.getSimpleName();
    private static final String BASE_URL2 = "https://schema.vendor.example";
    private static final String BASE_URL = "http://cdn.vendor.example";
    private static final String POST_FIX = ".xsd.gz";

    private String fullVersion;
    private int majorVersion;
    private String mDescription;
    private String mFileName;
    private String mEndpoint;

    FillrSchemaConfig(int majorVersion, String endPoint, String desc, String fileName, String version) {
        this.majorVersion = majorVersion;
        this.mEndpoint = endPoint;
        this.mDescription = desc;
        this.mFileName = fileName;
        this.fullVersion = version;
    }

    /**
     * SCHEMA_V5 is the version currently in use.
     */
    public static final FillrSchemaConfig schema = SCHEMA_V5;

    public String getDescription() {
        return mDescription;
    }

    public String getEndPoint() {
        // Passing null means the URL gets no context suffix.
        return getEndPoint(null);
    }

    public String getFileName() {
        return mFileName;
    }

    public String getVersion() {
        return fullVersion;
    }

    public String getEndPoint(final String _context) {
        String baseUrl = BASE_URL;
        // Only major version 1 keeps BASE_URL; every later version uses BASE_URL2.
        if (majorVersion >= 2) {
            baseUrl = BASE_URL2;
        }
        // Example: for SCHEMA_V5 with context "foo", the result is BASE_URL2 +
        // "/v5/fillr-schema-foo.xsd.gz". With a null context it is BASE_URL2 +
        // "/v5/fillr-schema.xsd.gz".
        String url = baseUrl + "/v" + majorVersion + mEndpoint + (_context != null ? "-"+_context : "") + POST_FIX;
        FS.log_d(TAG, "getEndPoint: " + url);

        return url;
    }
}
