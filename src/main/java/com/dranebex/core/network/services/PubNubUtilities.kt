package com.dranebex.core.network.services

import com.dranebex.core.exception.KusPubNubReconnectionException
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.Tags
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Utilities for PubNub connection management
 */
object PubNubUtilities {
    private val reconnectionCheckMutex = Mutex()
    /**
     * limitedParallelism(1) runs every check on a single IO thread at a time.
     */
    private val reconnectionCheckScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(1)
    )
    /**
     * This is set by compareAndSet before the mutex is taken. A concurrent caller therefore
     * returns at once instead of queueing on the lock.
     */
    private val isCheckingOrReconnecting = AtomicBoolean(false)

    /**
     * Check subscriptions via listChannels and reconnect if not all present
     * Only one check/reconnection runs at a time - subsequent calls return immediately
     * 
     * @param pubnub PubNub API instance
     * @param completion Optional completion handler with result
     * @param internalCompletion Optional handler receiving the result and whether a reconnection happened
     */
    suspend fun checkAndReconnectIfNeeded(
        pubnub: KusPubnubApi,
        completion: ((Result<Unit>) -> Unit)? = null,
        internalCompletion: ((ReconnectionCheckResult) -> Unit)? = null
    ) {
        // Run the check/reconnection on the single-threaded reconnection context
        withContext(reconnectionCheckScope.coroutineContext) {
            // Quick check to avoid blocking - if already running, return immediately
            if (!isCheckingOrReconnecting.compareAndSet(false, true)) {
                // Return "did nothing" result since we skipped the operation
                val noOpResult = Result.success(Unit)
                // A skipped call reports success with didReconnect false. It does not wait for or
                // share the result of the check already in progress.
                completion?.invoke(noOpResult)
                internalCompletion?.invoke(ReconnectionCheckResult(noOpResult, false))
                return@withContext
            }

            // The finally resets the flag on every exit from the lock, including the early returns
            // and cancellation. Without it, every later check would be skipped as already running.
            try {
                // Only reconnect within mutex
                reconnectionCheckMutex.withLock {

                    isCheckingOrReconnecting.set(true)

                    // If we have a persisted disconnect status, force a full resubscribe
                    if (PersistedDisconnectStatusManager.hasPersistedDisconnectStatus()) {
                        KusLog.kusLogDebug("${Tags.PUBNUB_RECOVERY} Persisted disconnect status detected, skipping listChannels and forcing resubscribe")
                        reconnectPubNub(pubnub, completion, internalCompletion)
                        return@withContext
                    }

                    KusLog.kusLogDebug("${Tags.PUBNUB_RECOVERY} Starting connection health check via listChannels")

                    try {
                        // Verify subscriptions via listChannels
                        val result = pubnub.verifySubscriptionsActive()

                        // Only an explicit true counts as healthy. A false value or a failed
                        // Result both lead to a reconnect.
                        if (result.isSuccess && result.getOrNull() == true) {
                            val noReconnectionResult = Result.success(Unit)
                            makeReconnectionCompletion(completion, false).invoke(noReconnectionResult)
                            internalCompletion?.invoke(ReconnectionCheckResult(noReconnectionResult, false))
                            return@withContext
                        }

                        // Reconnect PubNub
                        KusLog.kusLogError("${Tags.PUBNUB_RECOVERY} Subscriptions verification failed, reconnecting")
                        reconnectPubNub(pubnub, completion, internalCompletion)
                    } catch (e: CancellationException) {
                        // Don't catch cancellation - rethrow immediately
                        throw e
                    } catch (e: Exception) {
                        // Catch actual errors during verification
                        KusLog.kusLogError("${Tags.PUBNUB_RECOVERY} Error during subscription verification", e)
                        // If verification fails, assume offline and reconnect
                        reconnectPubNub(pubnub, completion, internalCompletion)
                    }

                }
            } finally {
                // Clear checking/reconnecting flag when done (both success and error paths)
                isCheckingOrReconnecting.set(false)
            }
        }
    }

    /**
     * Trigger PubNub reconnection
     */
    private suspend fun reconnectPubNub(
        pubnub: KusPubnubApi,
        completion: ((Result<Unit>) -> Unit)?,
        internalCompletion: ((ReconnectionCheckResult) -> Unit)?
    ) {
        // TimeoutCancellationException is a subclass of CancellationException, so its handler has
        // to stay ahead of the one that rethrows cancellation. Otherwise a timeout would propagate
        // instead of being reported.
        try {
            // The timeout is 30000 ms (30 s). If it expires, initAndSubscribe is cancelled and the
            // state checks below decide the result.
            KusLog.kusLogDebug("${Tags.PUBNUB_RECOVERY} Calling initAndSubscribe to reconnect (with 30s timeout)")

            // Add timeout to prevent indefinite hanging
            val success = withTimeout(30000L) { // 30 second timeout
                pubnub.initAndSubscribe()
            }

            if (success) {
                PersistedDisconnectStatusManager.clearPersistedDisconnectStatuses()
                KusLog.kusLogDebug("${Tags.PUBNUB_RECOVERY} Reconnection succeeded, cleared persisted disconnect flags")
                val result = Result.success(Unit)
                makeReconnectionCompletion(completion, true).invoke(result)
                internalCompletion?.invoke(ReconnectionCheckResult(result, true))
            } else {
                val exception = KusPubNubReconnectionException("Failed to reconnect PubNub")
                KusLog.kusLogError("${Tags.PUBNUB_RECOVERY} Failed to reconnect PubNub", exception)
                val result = Result.failure<Unit>(exception)
                makeReconnectionCompletion(completion, false).invoke(result)
                internalCompletion?.invoke(ReconnectionCheckResult(result, false))
            }
        } catch (e: TimeoutCancellationException) {
            // Timeout occurred
            KusLog.kusLogError("${Tags.PUBNUB_RECOVERY} initAndSubscribe timed out after 30 seconds", e)
            // Check if we're actually connected before failing
            val isCurrentlyConnected = pubnub.getConnectionStatus() == PubNubConnectionStatus.Connected
            val isCurrentlyInitialized = pubnub.isInitialised()

            // Only a client that is both initialised and connected turns the timeout into a
            // success. Otherwise a failure is reported and the disconnect flags stay.
            if (!isCurrentlyConnected || !isCurrentlyInitialized) {
                // Not connected, or not initialised - fail with timeout exception
                val result = Result.failure<Unit>(KusPubNubReconnectionException("Reconnection timed out after 30 seconds"))
                makeReconnectionCompletion(completion, false).invoke(result)
                internalCompletion?.invoke(ReconnectionCheckResult(result, false))
            } else {
                // Initialised and connected despite timeout - treat as success
                PersistedDisconnectStatusManager.clearPersistedDisconnectStatuses()
                KusLog.kusLogDebug("${Tags.PUBNUB_RECOVERY} Reconnection succeeded (despite timeout), cleared persisted disconnect flags")
                val result = Result.success(Unit)
                makeReconnectionCompletion(completion, true).invoke(result)
                internalCompletion?.invoke(ReconnectionCheckResult(result, true))
            }
        } catch (e: CancellationException) {
            // Don't catch cancellation - rethrow immediately
            throw e
        } catch (e: Exception) {
            // Catch actual errors during reconnection
            KusLog.kusLogError("${Tags.PUBNUB_RECOVERY} Exception during reconnection", e)
            // Any non-cancellation exception from initAndSubscribe is passed to the handlers as
            // the failure cause, wrapped in a Result, not rethrown.
            val result = Result.failure<Unit>(e)
            makeReconnectionCompletion(completion, false).invoke(result)
            internalCompletion?.invoke(ReconnectionCheckResult(result, false))
        }
    }

    /**
     * Reset all state for testing purposes
     */
    internal suspend fun resetForTesting() {
        isCheckingOrReconnecting.set(false)

        delay(50)
    }
    
    /**
     * Create a safe completion handler that catches exceptions
     */
    private fun makeReconnectionCompletion(
        originalHandler: ((Result<Unit>) -> Unit)?,
        didReconnect: Boolean
    ): (Result<Unit>) -> Unit {
        // Any Exception thrown by the caller's completion is logged and dropped here, so it cannot
        // turn a finished check into a failure. Only completion goes through this wrapper;
        // internalCompletion is invoked directly.
        return { result ->
            try {
                originalHandler?.invoke(result)
            } catch (e: Exception) {
                // Log and swallow exceptions from the completion handler
                KusLog.kusLogDebug("${Tags.PUBNUB_RECOVERY} Exception in completion handler (likely test cleanup): ${e.message}")
            }
        }
    }
}
