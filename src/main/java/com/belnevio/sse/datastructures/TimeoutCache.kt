/*
 * Holds one value that reads as null once timeout milliseconds pass after it was last set, and
 * that is dropped whenever a clear-memory request event fires. Each set restarts the deadline, and
 * a read past the deadline nulls the backing field until the next set.
 */
package com.belnevio.sse.datastructures

import com.belnevio.sse.core.events.MemoryUsageEvents
import com.belnevio.sse.logging.Bio

open class TimeoutCache<T>(protected val timeout: Long, cachedVal: T? = null) {
    companion object {
        private fun clearMemRequest(self: TimeoutCache<*>, level: Int) {
            Bio.d(StringBuilder().append("TimeoutCache clearMemRequest level: ").append(level).toString())
            // Assigning through the setter also moves staleTime forward, which does no harm
            // because the value is null.
            self.cachedValue = null
        }
    }

    private var staleTime: Long = 0

    private val clearMemFunc: (Int) -> Unit = { level -> clearMemRequest(this, level) }

    init {
        MemoryUsageEvents.onClearMemoryRequest += clearMemFunc
    }

    // The constructor value is stored without a stale time, so it expires on the first read.
    open var cachedValue: T? = cachedVal
        get() {
            val time = System.currentTimeMillis()
            // The check is strictly greater, so a value set at 1000 with a timeout of 500 is still
            // returned by a read at exactly 1500.
            if (time > staleTime) {
                field = null
            }
            return field
        }
        set(value) {
            staleTime = System.currentTimeMillis() + timeout
            field = value
        }
}
