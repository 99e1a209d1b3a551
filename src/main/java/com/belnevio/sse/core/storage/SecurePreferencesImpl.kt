/*
 * The SDK's one private SharedPreferences file, split into namespaces by key prefix: settings per
 * area, plain-text values, and signature files.
 */
package com.belnevio.sse.core.storage

import android.content.Context

/**
 * The SDK's storage: settings by area, plain-text values (keys, list versions) and signature files.
 */
class SecurePreferencesImpl(context: Context) {
    private val preferences = context.getSharedPreferences("com.belnevio.sse", Context.MODE_PRIVATE)

    /**
     * The key is prefixed with the area name. For example, gzipSupport in grey is stored as
     * "COLORBOX_GREY.gzipSupport".
     */
    fun getString(box: ColorBoxes, key: String): String? = preferences.getString("${box.name}.$key", null)

    fun putString(box: ColorBoxes, key: String, value: String) =
        preferences.edit().putString("${box.name}.$key", value).apply()

    /**
     * The "plain." prefix keeps these keys from colliding with area or sigfile keys of the same
     * name.
     */
    fun getPlainText(key: String): String? = preferences.getString("plain.$key", null)

    fun getPlainText(key: String, default: String): String = getPlainText(key) ?: default

    /**
     * apply writes to disk in the background, but the new value is readable at once in the same
     * process.
     */
    fun putPlainText(key: String, value: String) = preferences.edit().putString("plain.$key", value).apply()

    fun getSigfile(key: String): String? = preferences.getString("sigfile.$key", null)

    fun putSigfile(key: String, value: String) = preferences.edit().putString("sigfile.$key", value).apply()
}
