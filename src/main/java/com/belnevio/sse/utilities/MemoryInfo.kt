/*
 * Reports JVM heap sizes in megabytes: the maximum is read once when the object initializes, while
 * remaining heap is recomputed from current usage on each call.
 */
package com.belnevio.sse.utilities

import com.belnevio.sse.ext.bio

object MemoryInfo {

    private var maxHeapMb: Long = 0L

    init {
        try {
            val r = Runtime.getRuntime()
            maxHeapMb = r.maxMemory() / BYTES_PER_MB
        } catch (e: Exception) {
            e.bio()
            // If reading fails, the maximum stays 0, so remaining heap comes out zero or negative.
            maxHeapMb = 0
        }
    }

    internal fun getHeapSizeMb(): Long = maxHeapMb

    // Maximum heap minus the heap currently in use, in megabytes.
    internal fun getRemainingHeapMb(): Long {
        val r = Runtime.getRuntime()
        val used = (r.totalMemory() - r.freeMemory()) / BYTES_PER_MB
        return maxHeapMb - used
    }

    private const val BYTES_PER_MB = 1024L * 1024L
}
