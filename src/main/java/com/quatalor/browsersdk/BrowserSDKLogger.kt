/*
 * Forwards a tagged debug message, or an error's text together with the error under a fixed tag,
 * to FS.
 */
package com.quatalor.browsersdk

import com.fullstory.FS

/**
 * The autofill SDK's debug log.
 */
class BrowserSDKLogger {
    companion object {
        private const val TAG = "BrowserSDK"

        fun d(tag: String, message: String) = FS.log_d(tag, message)

        fun d(error: Throwable) = FS.log_e(TAG, error.toString(), error)
    }
}
