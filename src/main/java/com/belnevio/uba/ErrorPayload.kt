/*
 * Collects recorded errors as a bounded, time-relative log and writes them out as JSON. Both
 * withError and serializeToJsonWriter are synchronized on the same instance, so recording and
 * writing cannot interleave. The count field tallies every error ever recorded, while the queue
 * keeps only the newest ones.
 */
package com.belnevio.uba

import android.util.JsonWriter
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.util.LinkedList
import java.util.Queue
import kotlin.math.min

internal data class ErrorPayload(
        @SerializedName("t") private var timestamp: Long = System.currentTimeMillis(),
        @SerializedName("c") private var count: Long = 0,
        @SerializedName("e") private val errorList: Queue<UbaError> = LinkedList()
) : Payload() {

    /**
     * Record an error, timed relative to this payload's timestamp
     * @param errorCode to map
     * @param message to map
     */
    @Synchronized
    fun withError(errorCode: Int, message: String) {
        val millisSinceInitialization = System.currentTimeMillis() - timestamp
        count += 1
        // Evicts the oldest entry once 50 are held, so after 60 calls count is 60 but only the
        // last 50 errors remain.
        if (errorList.size >= maxErrorCount) {
            errorList.remove()
        }
        // Messages longer than 255 characters are cut to their first 255; shorter ones are kept
        // whole.
        errorList.add(
                UbaError(millisSinceInitialization, errorCode, message.substring(0, min(message.length, maxMessageLength)))
        )
    }

    @Synchronized
    @Throws(IOException::class)
    override fun serializeToJsonWriter(writer: JsonWriter) {
        writer.apply {
            beginObject()

            name("t").value(timestamp)
            name("c").value(count)

            name("e")
            beginArray()
            // Errors are written in queue order, oldest first.
            errorList.forEach {
                beginObject()
                name("m").value(it.m)
                name("c").value(it.c.toLong())
                name("t").value(it.t)
                endObject()
            }
            endArray()

            endObject()
        }
    }

    class UbaError(
            val t: Long,
            val c: Int,
            var m: String
    )

    companion object {
        private const val maxMessageLength = 255
        private const val maxErrorCount = 50
    }
}
