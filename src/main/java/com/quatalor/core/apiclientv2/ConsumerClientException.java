package com.quatalor.core.apiclientv2;

/**
 * A failed consumer API call: the HTTP status (or 0 when no answer came) and the message.
 */
public class ConsumerClientException extends Exception {
    private final int responseCode;

    public ConsumerClientException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
