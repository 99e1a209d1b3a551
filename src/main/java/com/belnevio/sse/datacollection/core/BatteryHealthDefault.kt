/*
 * Fallback health for BatteryJsonBuilder: ignores its argument and always returns a fixed unknown
 * marker.
 */
package com.belnevio.sse.datacollection.core

import com.belnevio.sse.datacollection.providers.CollectionResult

internal object BatteryHealthDefault : (CollectionResult) -> String {
    override fun invoke(it: CollectionResult): String = "HEALTH_UNKNOWN"
}
