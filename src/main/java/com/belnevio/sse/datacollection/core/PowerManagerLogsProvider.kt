/*
 * Takes a snapshot of power state from PowerManager as one JSON object inside a JSON array. The
 * fields are thermal status, location power-save mode, power-save mode, interactivity and
 * device-idle state. The two helpers turn platform int constants into fixed string labels, or
 * return null below their minimum API level. When the service is unavailable, the same five keys
 * are still written, with null or false values.
 */
package com.belnevio.sse.datacollection.core

import android.content.Context
import android.os.Build
import android.os.PowerManager

import androidx.core.content.ContextCompat

import com.belnevio.sse.datacollection.providers.DataIdentifiers
import com.belnevio.sse.datacollection.providers.SingleDatumProvider

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class PowerManagerLogsProvider(
    private val appContext: Context
) : SingleDatumProvider<JsonArray>(
    DataIdentifiers.LogIDs.POWER_MANAGER_LOGS
) {
    /**
     * Below API 29 this returns null, which is written as a JSON null. THERMAL_STATUS_NONE and any
     * unknown status code both fall through to "THERMAL_STATUS_NONE".
     */
    private fun getThermalStatus(powerMgr: PowerManager): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null
        }
        return when (powerMgr.currentThermalStatus) {
            PowerManager.THERMAL_STATUS_LIGHT -> "THERMAL_STATUS_LIGHT"
            PowerManager.THERMAL_STATUS_MODERATE -> "THERMAL_STATUS_MODERATE"
            PowerManager.THERMAL_STATUS_SEVERE -> "THERMAL_STATUS_SEVERE"
            PowerManager.THERMAL_STATUS_CRITICAL -> "THERMAL_STATUS_CRITICAL"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "THERMAL_STATUS_EMERGENCY"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "THERMAL_STATUS_SHUTDOWN"
            else -> "THERMAL_STATUS_NONE"
        }
    }

    /**
     * Below API 28 this returns null. An unrecognised mode shares the "LOCATION_MODE_NO_CHANGE"
     * label with the real no-change constant.
     */
    private fun getLocationPowerSaveMode(powerMgr: PowerManager): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null
        }
        return when (powerMgr.locationPowerSaveMode) {
            PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF ->
                "LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF"
            PowerManager.LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF ->
                "LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF"
            PowerManager.LOCATION_MODE_FOREGROUND_ONLY ->
                "LOCATION_MODE_FOREGROUND_ONLY"
            PowerManager.LOCATION_MODE_THROTTLE_REQUESTS_WHEN_SCREEN_OFF ->
                "LOCATION_MODE_THROTTLE_REQUESTS_WHEN_SCREEN_OFF"
            else -> "LOCATION_MODE_NO_CHANGE"
        }
    }

    override suspend fun provide(): JsonArray {
        val powerMgr = ContextCompat.getSystemService(appContext, PowerManager::class.java)
        val data =  if (powerMgr != null) buildJsonObject {
            put("thermal_status", getThermalStatus(powerMgr))
            put("location_power_save_mode", getLocationPowerSaveMode(powerMgr))
            put("is_power_save_mode", powerMgr.isPowerSaveMode)
            put("is_interactive", powerMgr.isInteractive)
            // isDeviceIdleMode exists only from API 23, so older devices always report false here.
            put("is_device_idle", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                powerMgr.isDeviceIdleMode
            } else false)
        } else buildJsonObject {
            put("thermal_status", JsonNull)
            put("location_power_save_mode", JsonNull)
            put("is_power_save_mode", false)
            put("is_interactive", false)
            put("is_device_idle", false)
        }
        // The single object is wrapped in a one-element array to match the JsonArray type that the
        // provider declares.
        return JsonArray(listOf(data))
    }
}
