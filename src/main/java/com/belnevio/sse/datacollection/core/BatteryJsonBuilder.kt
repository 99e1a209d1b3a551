/*
 * Fills a JSON object with battery fields from DataCollectionResults when invoked on a builder.
 * Most fields use getOrElse with a default object from this package, so a field holds either the
 * collected value or that default's value.
 */
package com.belnevio.sse.datacollection.core

import com.belnevio.sse.datacollection.providers.DataCollectionResults
import com.belnevio.sse.datacollection.providers.DataIdentifiers
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal class BatteryJsonBuilder(
    private val data: DataCollectionResults
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        with(builder) {
            // battery
            put("health", data.getOrElse(DataIdentifiers.BATTERY_HEALTH, BatteryHealthDefault))
            // Numeric readings pass through toInt and then toString, so the JSON carries them as
            // strings rather than numbers.
            put("level", data.getOrElse(DataIdentifiers.BATTERY_LEVEL, BatteryLevelDefault).toInt().toString())
            put("plugged", data.getOrElse(DataIdentifiers.BATTERY_PLUGGED, BatteryPluggedDefault))
            put("present", data.getOrElse(DataIdentifiers.BATTERY_PRESENT, BatteryPresentDefault).toString())
            put("scale", data.getOrElse(DataIdentifiers.BATTERY_SCALE, BatteryScaleDefault).toInt().toString())
            // Status and technology use getOrNull: a missing status falls back to a literal, while
            // a missing technology is written as JSON null.
            put("status", data.getOrNull(DataIdentifiers.BATTERY_STATUS) ?: "BATTERY_STATUS_UNKNOWN")
            put("technology", data.getOrNull(DataIdentifiers.BATTERY_TECHNOLOGY))
            put("temperature", data.getOrElse(DataIdentifiers.BATTERY_TEMPERATURE, BatteryTemperatureDefault).toInt().toString())
            put("voltage", data.getOrElse(DataIdentifiers.BATTERY_VOLTAGE, BatteryVoltageDefault).toInt().toString())
        }
    }
}
