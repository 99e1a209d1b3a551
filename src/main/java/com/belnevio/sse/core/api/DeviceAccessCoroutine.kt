package com.belnevio.sse.core.api

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that runs [ApiCore.handleDeviceAccess] on the given [ApiCore].
 *
 * @property core The instance of [ApiCore] that can access the methods inside of it
 */
internal class DeviceAccessCoroutine(private val core: ApiCore) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Exceptions from handleDeviceAccess propagate unchanged to the caller, since nothing here
        // catches them.
        core.handleDeviceAccess()
    }

}
