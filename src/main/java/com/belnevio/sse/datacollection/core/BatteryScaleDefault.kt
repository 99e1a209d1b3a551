/*
 * Fallback scale for BatteryJsonBuilder: returns zero whatever collection result it receives.
 */
package com.belnevio.sse.datacollection.core

import com.belnevio.sse.datacollection.providers.CollectionResult

internal object BatteryScaleDefault : (CollectionResult) -> Int {
    override fun invoke(it: CollectionResult): Int = 0
}
