/*
 * Holds a list of keyboard identifiers and an optional default one, compares instances by both
 * fields, and writes them as a JSON object under the same "c" and "k" keys that the Gson
 * annotations use.
 */
package com.belnevio.uba

import android.util.JsonWriter
import com.google.gson.annotations.SerializedName
import java.io.IOException

data class KeyboardTypePayload(

    @SerializedName("k")
    private val keyboards: List<String>,

    @SerializedName("c")
    private val defaultKeyboard: String?

) : Payload() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeyboardTypePayload) return false

        if (keyboards != other.keyboards) return false
        if (defaultKeyboard != other.defaultKeyboard) return false

        return true
    }

    override fun hashCode(): Int {
        var result = keyboards.hashCode()
        // A null default adds 0, so the hash becomes 31 times the list hash.
        result = 31 * result + (defaultKeyboard?.hashCode() ?: 0)
        return result
    }

    @Throws(IOException::class)
    override fun serializeToJsonWriter(writer: JsonWriter) {
        writer.beginObject()
        // A null default is written as JSON null rather than being omitted.
        writer.name("c").value(defaultKeyboard)
        writer.name("k")
        writer.beginArray()
        // An empty list still writes "k" as an empty array.
        for (k in keyboards) {
            writer.value(k)
        }
        writer.endArray()
        writer.endObject()
    }

}
