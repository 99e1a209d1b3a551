/*
 * Builds the augmented device info log as a one-element JSON array, using a LogBuilder over the
 * app context with an empty formJson block. A private helper reads Android system properties by
 * running getprop and parsing each output line. It shares no state with provide.
 */
package com.belnevio.sse.datacollection.providers

import android.content.Context
import com.belnevio.sse.datacollection.LogBuilder
import com.belnevio.sse.utilities.SettingsHelper
import kotlinx.serialization.json.JsonArray

class AugmentedDeviceInfoLogProvider(
    private val appContext: Context
) : SingleDatumProvider<JsonArray>(DataIdentifiers.LogIDs.AUGMENTED_DEVICE_INFO_LOGS) {
    private val logBuilder = LogBuilder(appContext, false)
    private val settings = SettingsHelper(appContext)

    override suspend fun provide(): JsonArray {
        val augmentedDeviceInfoLog = logBuilder.formJson {
        }
        // The JsonArray return type is met by wrapping the single log object as its only entry.
        return JsonArray(listOf(augmentedDeviceInfoLog))
    }

    // Parses `getprop` output lines of the form "[key]: [value]"; a null filter keeps every key.
    private fun getSystemProperties(filterKeys: Set<String>? = null): Map<String, String> {
        // The lazy groups split "[ro.x]: [abc]" into key ro.x and value abc; a line with an empty
        // value "[]" does not match, so that key is dropped.
        val keyValuePattern = "\\[(.+?)]: \\[(.+?)]".toRegex()

        val process = Runtime.getRuntime().exec("getprop")
        try {
            val properties = mutableMapOf<String, String>()
            process.inputStream.bufferedReader().use {
                it.lineSequence().forEach { line ->
                    keyValuePattern.find(line)?.also { match ->
                        val key = match.groupValues[1]
                        if (filterKeys == null || filterKeys.contains(key)) {
                            // If a key repeats, the later line overwrites the earlier value.
                            properties[key] = match.groupValues[2]
                        }
                    }
                }
            }
            return properties
        } finally {
            // Runs after the reader is closed, and also when reading throws.
            process.destroy()
        }
    }

    /**
     * Returns null when the property is absent or its value is empty, and runs a full getprop on
     * every call.
     */
    private fun getSystemProperty(propertyName: String): String? = getSystemProperties(setOf(propertyName))[propertyName]

    companion object {
        val api28Min = LogBuilder.ApiLevelConstraint(minRequired = 28)
        val api30Max = LogBuilder.ApiLevelConstraint(maxAllowed = 30)
    }
}
