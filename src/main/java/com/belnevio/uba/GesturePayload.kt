/*
 * Groups gestures by input id and writes them as a JSON object with keys t, c and g. Adding and
 * writing both synchronize on one lock that every instance shares, so they never interleave. The
 * first gesture added sets the base timestamp, and each gesture is passed that base through
 * updateTimeWithOffset before it is stored.
 */
package com.belnevio.uba

import android.util.JsonWriter
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.util.HashMap
import java.util.Vector

data class GesturePayload(
    @SerializedName("t")
    private var timestamp: Long = 0L,
    @Volatile
    @SerializedName("c")
    private var count: Int = 0,
    @SerializedName("g")
    private val gestureMap: MutableMap<String, Vector<UbaGesture>> = HashMap()
) : Payload() {

    @Throws(IOException::class)
    override fun serializeToJsonWriter(writer: JsonWriter): Unit = synchronized(lock) {
        // Written under the lock that withGesture holds, so no gesture is added meanwhile.
        writer.beginObject()
        writer.name("t").value(this.timestamp)
        writer.name("c").value(this.count.toLong())
        // With no gestures, the g key is left out and the output holds only t and c.
        if (!this.gestureMap.isEmpty()) {
            writer.name("g")
            writer.beginObject()
            for ((key, value) in this.gestureMap) {
                writer.name(key)
                writer.beginArray()
                for (ubaGesture in value) {
                    ubaGesture.serializeToJsonWriter(writer)
                }
                writer.endArray()
            }
            writer.endObject()
        }
        writer.endObject()
    }

    fun withGesture(inputId: String, gesture: UbaGesture) {
        synchronized(lock) {
            // The first gesture fixes the payload's base timestamp
            if (this.gestureMap.isEmpty()) {
                this.timestamp = gesture.getStartTime()
            }
            var gesturesForInput: Vector<UbaGesture>? = this.gestureMap[inputId]
            // An input id not seen before gets a new Vector, which the put below stores.
            if (gesturesForInput == null) {
                gesturesForInput = Vector()
            }
            gesture.updateTimeWithOffset(this.timestamp)
            gesturesForInput.add(gesture)
            this.gestureMap.put(inputId, gesturesForInput)
            // The count covers all input ids, so two gestures on "a" and one on "b" give c=3.
            this.count++
        }
    }

    companion object {
        /**
         * Because the lock lives in the companion object, it serializes all payload instances, not
         * just this one.
         */
        private val lock: Any = Any()
    }
}
