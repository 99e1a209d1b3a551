/*
 * Fallback temperature for BatteryJsonBuilder: ignores its argument and returns zero, which is
 * written out as "0".
 */
package com.belnevio.sse.datacollection.core

import com.belnevio.sse.datacollection.providers.CollectionResult

internal object BatteryTemperatureDefault : (CollectionResult) -> Int {
    override fun invoke(it: CollectionResult): Int {
        return 0
    }
}
