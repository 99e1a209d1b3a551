/*
 * Sends SDK messages to android.util.Log under one tag, at levels debug through error, with or
 * without a throwable or format arguments.
 */
package com.belnevio.sse.logging

import android.util.Log

/**
 * The SDK's log, on android.util.Log.
 */
class Bio {
    companion object {
        private const val TAG = "InMobile"

        fun d(message: String) { Log.d(TAG, message) }
        /**
         * When the throwable has no message, only the stack trace is logged.
         */
        fun d(throwable: Throwable) { Log.d(TAG, throwable.message, throwable) }
        fun i(message: String) { Log.i(TAG, message) }
        fun w(message: String) { Log.w(TAG, message) }
        fun w(throwable: Throwable) { Log.w(TAG, throwable) }
        fun w(message: String, throwable: Throwable) { Log.w(TAG, message, throwable) }
        fun e(message: String) { Log.e(TAG, message) }
        fun e(throwable: Throwable) { Log.e(TAG, throwable.message, throwable) }
        /**
         * format follows String.format rules, so a literal percent sign must be written as %%.
         */
        fun log(priority: Int, format: String, vararg args: Any) { Log.println(priority, TAG, format.format(*args)) }
        /**
         * Logs the whole stack trace as one entry at the given priority.
         */
        fun log(priority: Int, throwable: Throwable) { Log.println(priority, TAG, Log.getStackTraceString(throwable)) }
    }
}
