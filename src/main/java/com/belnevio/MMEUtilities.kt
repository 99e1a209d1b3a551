package com.belnevio

import android.content.Context
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object MMEUtilities {
    /** The server keys message shipped in the app's assets; IOException when it is missing. */
    @JvmStatic
    @Throws(IOException::class)
    fun readServerKeysMessage(context: Context, assetName: String): ByteArray =
        context.assets.open(assetName).use { it.readBytes() }

    /** ISO-8601 in UTC, to the millisecond. */
    @JvmStatic
    fun getFormattedDateTime(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(millis))
}
