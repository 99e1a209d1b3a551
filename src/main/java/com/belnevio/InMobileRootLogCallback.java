/*
 * Receives a root check's log, or null with the failure.
 */
package com.belnevio;

public interface InMobileRootLogCallback {
    void onComplete(RootLog rootLog, InMobileException e);
}
