package com.belnevio.sse.datacollection.core

import com.belnevio.sse.datacollection.providers.CollectionResult

/** The result is ignored; a missing level is written as "0". */
internal object BatteryLevelDefault : (CollectionResult) -> Int {
    override fun invoke(it: CollectionResult): Int = 0
}

/** The result is ignored; a missing reading counts as no battery present. */
internal object BatteryPresentDefault : (CollectionResult) -> Boolean {
    override fun invoke(it: CollectionResult): Boolean = false
}

/** The result is ignored; a missing voltage is written as "0". */
internal object BatteryVoltageDefault : (CollectionResult) -> Int {
    override fun invoke(it: CollectionResult): Int = 0
}
