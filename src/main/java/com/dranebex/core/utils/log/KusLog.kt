package com.dranebex.core.utils.log

import android.util.Log
import com.dranebex.core.DranebexCore

/** From the most to the least talkative; a level logs itself and every level after it. */
enum class KusLogLevel { Verbose, Debug, Info, Error, None }

object Tags {
    const val PUBNUB_RECOVERY = "[PubNubRecovery]"
}

object KusLog {
    private const val TAG = "Dranebex"

    private fun enabled(level: KusLogLevel) = level >= DranebexCore.logLevel() && level != KusLogLevel.None

    fun kusLogInfo(message: String) {
        if (enabled(KusLogLevel.Info)) Log.i(TAG, message)
    }

    fun kusLogDebug(message: String) {
        if (enabled(KusLogLevel.Debug)) Log.d(TAG, message)
    }

    fun kusLogError(message: String, throwable: Throwable? = null) {
        if (enabled(KusLogLevel.Error)) Log.e(TAG, message, throwable)
    }
}
