/*
 * Fallback plugged state for BatteryJsonBuilder: returns a fixed not-plugged marker whatever its
 * argument.
 */
package com.belnevio.sse.datacollection.core

import com.belnevio.sse.datacollection.providers.CollectionResult

internal object BatteryPluggedDefault : (CollectionResult) -> String {
    override fun invoke(it: CollectionResult): String = "BATTERY_NOT_PLUGGED"
}
