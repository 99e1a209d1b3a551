/*
 * Exposes one shared Int event for clear-memory requests, visible only inside this module.
 */
package com.belnevio.sse.core.events

object MemoryUsageEvents {
    private val clearMemoryRequest = Event<Int>()

    internal val onClearMemoryRequest: Event<Int>
        get() {
            return clearMemoryRequest
        }
}
