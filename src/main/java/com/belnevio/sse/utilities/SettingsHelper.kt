/*
 * Reads global and secure system settings through the app's content resolver, returning null for
 * absent settings. The boolean and integer readers build on the string reader, parsing its text;
 * the integer reader tries a typed lookup first.
 */
package com.belnevio.sse.utilities

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings
import com.belnevio.sse.logging.Bio

class SettingsHelper(appContext: Context) {
    private val contentResolver: ContentResolver = appContext.contentResolver

    fun globalBoolean(settingName: String) : Boolean? {
        val value = globalString(settingName) ?: return null
        // Only "1", "TRUE" or "true" map to true; "True" or "0" give false.
        return when (value) {
            "1", "TRUE", "true" -> true
            else -> false
        }
    }

    fun globalInt(settingName: String) : Int? {
        return try {
            Settings.Global.getInt(contentResolver, settingName)
        } catch (e: Settings.SettingNotFoundException) {
            null
        } catch (e: Exception) {
            Bio.w("Failed to read setting $settingName as an integer. Will reattempt as String.")
            Bio.w(e)
            // Non-numeric text makes toInt throw out of this method.
            globalString(settingName)?.toInt()
        }
    }

    fun globalString(settingName: String) : String? {
        return Settings.Global.getString(contentResolver, settingName)
    }

    fun secureString(settingName: String) : String? {
        return Settings.Secure.getString(contentResolver, settingName)
    }
}
