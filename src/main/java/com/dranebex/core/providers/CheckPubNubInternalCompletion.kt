package com.dranebex.core.providers

import com.dranebex.core.network.services.ReconnectionCheckResult

// Internal completion handler - does nothing with result
private object CheckPubNubInternalCompletion : (ReconnectionCheckResult) -> Unit {
    /**
     * Discards the reconnection result, so nothing is reported back.
     */
    override fun invoke(reconnectionResult: ReconnectionCheckResult) {
        // No action needed
    }
}
