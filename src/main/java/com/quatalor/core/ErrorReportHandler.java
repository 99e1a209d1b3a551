package com.quatalor.core;

import com.fullstory.FS;

/**
 * Reports failures the SDK recovers from; here they go to the log.
 */
public final class ErrorReportHandler {
    private ErrorReportHandler() {
    }

    public static void reportException(Exception e) {
        FS.log_e("FillrError", String.valueOf(e.getMessage()), e);
    }
}
