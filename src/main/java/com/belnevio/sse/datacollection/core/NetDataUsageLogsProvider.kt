/*
 * Reports the device's current connection type and its total sent and received byte counts as a
 * single JSON object inside a JSON array. `provide` builds that object. It gets the connection
 * label from `getConnectionType`, which picks one of two lookups by SDK level. Both lookups return
 * NETWORK_STATE_DISABLED when the network-state permission is missing or no ConnectivityManager is
 * available.
 */
package com.belnevio.sse.datacollection.core

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.TrafficStats
import android.os.Build

import androidx.annotation.RequiresApi

import com.belnevio.sse.datacollection.providers.DataIdentifiers
import com.belnevio.sse.datacollection.providers.SingleDatumProvider
import com.belnevio.sse.ext.permissionGranted

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put

internal class NetDataUsageLogsProvider(
    private val appContext: Context
) : SingleDatumProvider<JsonArray>(
    DataIdentifiers.LogIDs.NET_DATA_USAGE_LOGS
) {
    /**
     * API 23 and up reads NetworkCapabilities of the active network, while older releases read the
     * deprecated NetworkInfo, so the set of labels differs by SDK level.
     */
    private fun getConnectionType(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getConnectionTypeModern()
        else
            getConnectionTypeLegacy()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun getConnectionTypeModern(): String {
        val netStatePerm = appContext.permissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)
        if (!netStatePerm) {
            return "NETWORK_STATE_DISABLED"
        }
        val connManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "NETWORK_STATE_DISABLED"
        val netInfo = connManager.getNetworkCapabilities(connManager.activeNetwork)
            ?: return "NETWORK_STATE_DISABLED"
        // The first matching branch wins, so a network with both Wi-Fi and cellular transports is
        // reported as NETWORK_STATE_WIFI. A connected network on any transport not listed here,
        // for example Bluetooth, is also labelled NETWORK_STATE_DISABLED.
        return when {
            netInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "NETWORK_STATE_WIFI"
            netInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "NETWORK_STATE_MOBILE"
            netInfo.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "NETWORK_STATE_ETHERNET"
            else -> "NETWORK_STATE_DISABLED"
        }
    }

    // NetworkInfo is deprecated but is the only option below API 23.
    @Suppress("DEPRECATION")
    private fun getConnectionTypeLegacy(): String {
        val netStatePerm = appContext.permissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)
        if (!netStatePerm) {
            return "NETWORK_STATE_DISABLED"
        }
        val connManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "NETWORK_STATE_DISABLED"
        val netInfo = connManager.activeNetworkInfo
            ?: return "NETWORK_STATE_DISABLED"
        // The label comes from the platform's type name, so a connected "MOBILE" network gives
        // "NETWORK_STATE_MOBILE". A network that exists but is not connected gives
        // NETWORK_STATE_NONE, which the modern path never produces.
        return if (netInfo.state == NetworkInfo.State.CONNECTED) {
            "NETWORK_STATE_${netInfo.typeName}"
        } else {
            "NETWORK_STATE_NONE"
        }
    }

    override suspend fun provide(): JsonArray = buildJsonArray {
        addJsonObject {
            put("connection_type", getConnectionType())
            // Both counters are device-wide totals from TrafficStats and are stored as strings,
            // not numbers. Where the counters are unsupported, TrafficStats returns UNSUPPORTED
            // (-1), which is written as "-1".
            put("bytes_sent", TrafficStats.getTotalTxBytes().toString())
            put("bytes_received", TrafficStats.getTotalRxBytes().toString())
        }
    }
}
