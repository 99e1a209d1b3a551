package com.belnevio.sse.core.api

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that runs [ApiCore.handleDeviceIdentifiers] on the given [ApiCore].
 *
 * @property core The instance of [ApiCore] that can access the methods inside of it
 */
internal class DeviceIdentifiersCoroutine(private val core: ApiCore) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until handleDeviceIdentifiers returns; nothing here catches, so its exceptions
        // reach whoever invoked this block.
        core.handleDeviceIdentifiers()
    }
}
