package com.belnevio.sse.core.api

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that runs [ApiCore.handleAdvertisingId] on the given [ApiCore].
 *
 * @property core The instance of [ApiCore] that can access the methods inside of it
 * @property advertisingId The advertising id passed to [ApiCore.handleAdvertisingId]
 */
internal class AdvertisingIdCoroutine(
    private val core: ApiCore,
    private val advertisingId: String
): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The id fixed at construction is forwarded unchanged and unvalidated, so every invocation
        // repeats the same call with it.
        core.handleAdvertisingId(advertisingId)
    }

}
