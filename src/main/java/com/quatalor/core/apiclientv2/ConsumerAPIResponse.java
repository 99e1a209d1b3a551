/*
 * Pairs an HTTP status code with the body text read from that answer; both are fixed at
 * construction.
 */
package com.quatalor.core.apiclientv2;

/**
 * The HTTP answer to a consumer API call.
 */
public class ConsumerAPIResponse {
    private final int responseCode;
    private final String body;

    public ConsumerAPIResponse(int responseCode, String body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getBody() {
        return body;
    }
}
