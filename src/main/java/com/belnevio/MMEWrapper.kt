/*
 * Runs each public call in a shared coroutine scope through runWrapping, tagged with a result code
 * and a method label. Inside each call, getImpl starts the core from the given Context and returns
 * its MMEWrapperCommon. Both send paths repeat the start sequence (initiate, then updateSigLists)
 * before sendLogs, so sending does not depend on an earlier start call.
 */
package com.belnevio

import android.content.Context
import com.belnevio.sse.MMEWrapperCommon
import com.belnevio.sse.core.CoreHelper
import com.belnevio.sse.utilities.runWrapping
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Entry point that forwards calls to [MMEWrapperCommon], running each call
 * through [runWrapping] with its result code and a method tag.
 */
object MMEWrapper {
    /**
     * SupervisorJob keeps one failed call from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private fun getImpl(context: Context?): MMEWrapperCommon {
        // A null context throws code 1101 before any core startup, inside the wrapped block.
        if (context == null) {
            throw InvalidParameterException(
                "MISSING_PARAMETER : APP",
                "1101",
                "Application is null during initialize"
            )
        }
        val core = CoreHelper.coreStartup(context)
        val mmeWrapperCommon = core.mmeWrapperCommon
        return mmeWrapperCommon
    }

    fun start(context: Context?, callback: MMEWrapperCallback) {

        scope.runWrapping("9001", "MMEWrapper:start:", callback)
        {
            val mmeWrapperCommon = getImpl(context)
            mmeWrapperCommon.initiate()
            mmeWrapperCommon.updateSigLists()
        }
    }

    fun sendDeviceData(
        context: Context?,
        transactionId: String? = null,
        disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>? = null,
        callback: MMEWrapperCallback
    ) {
        scope.runWrapping("9000", "MMEWrapper:sendDeviceData:", callback)
        {
            val mmeWrapperCommon = getImpl(context)
            mmeWrapperCommon.initiate()
            mmeWrapperCommon.updateSigLists()
            mmeWrapperCommon.sendLogs(transactionId, disclosureMap)
        }

    }

    /**
     * Runs coreStartup on the caller's thread, not in the scope, and needs a non-null Context.
     */
    fun getInstanceSuspendable(context: Context): MMEWrapperSuspendable {
        val core = CoreHelper.coreStartup(context)
        return core.mmeWrapperSuspendable
    }

    /**
     * Same steps as the other overload with both arguments null, but tagged 9002 instead of 9000.
     */
    fun sendDeviceData(context: Context?, callback: MMEWrapperCallback) {
        scope.runWrapping("9002", "MMEWrapper:sendDeviceData:", callback)
        {
            val mmeWrapperCommon = getImpl(context)
            mmeWrapperCommon.initiate()
            mmeWrapperCommon.updateSigLists()
            mmeWrapperCommon.sendLogs(null, null)
        }
    }
}
