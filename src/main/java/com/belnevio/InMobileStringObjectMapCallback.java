/*
 * Receives a call's result map, or null with the failure.
 */
package com.belnevio;

public interface InMobileStringObjectMapCallback {
    void onComplete(java.util.Map<String, Object> map, InMobileException e);
}
