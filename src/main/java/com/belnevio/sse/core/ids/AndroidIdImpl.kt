/*
 * Reads the Secure ANDROID_ID setting, lowercases it with the English locale, and remembers the
 * last non-null result so the cache methods can skip a settings lookup.
 */
package com.belnevio.sse.core.ids

import android.content.Context
import android.provider.Settings
import com.belnevio.sse.ext.bio
import java.util.Locale

internal class AndroidIdImpl(private val context: Context) : IDeviceId {


    /**
     * Set only by id() and idOrNull() when the lookup returns a value; it stays null after a
     * missing value or a thrown exception.
     */
    private var cachedId: String? = null
    override val storageKey: String
        get() {
            return "a_androidID"
        }

    companion object {

        fun getAndroidId(context: Context): String? {
            return try {
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )?.run {
                    this.lowercase(Locale.ENGLISH)
                }
            } catch (e: Exception) {
                e.bio()
                null
            }
        }
    }


    /**
     * Returns an empty string instead of null when the setting is absent or the lookup throws.
     */
    override fun id() = getAndroidId(context)?.apply {
        cachedId = this
    }.orEmpty()

    override fun idFromCache(): String {
        return cachedId ?: id()
    }

    override fun idFromCacheOrNull(): String? {
        return cachedId ?: idOrNull()
    }

    override fun idOrNull() = getAndroidId(context)?.apply {
        cachedId = this
    }
}
