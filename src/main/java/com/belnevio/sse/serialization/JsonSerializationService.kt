/*
 * Converts arbitrary values into kotlinx JSON arrays and objects, and serializes or deserializes
 * objects with one shared Gson instance. Values that are already kotlinx elements pass through
 * unchanged. Strings are parsed as JSON text, and anything else is written by Gson and then parsed
 * back by kotlinx. The Gson instance leaves HTML characters unescaped, writes null fields, and has
 * adapters registered for IApplicationObject and for kotlinx JsonElement.
 */
package com.belnevio.sse.serialization

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.belnevio.sse.models.IApplicationObject
import com.belnevio.sse.serialization.adapters.InterfaceSerializer
import java.lang.reflect.Type
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class JsonSerializationService {
    val kotlinxJson: Json = Json

    companion object {
        /**
         * Held in the companion, so every service instance shares this one configured Gson.
         */
        private val gson: Gson = GsonBuilder()
            .disableHtmlEscaping()
            .serializeNulls()
            .registerTypeAdapter(IApplicationObject::class.java, InterfaceSerializer<IApplicationObject>())
            .registerTypeAdapter(JsonElement::class.java, KotlinxGsonSerializer())
            .create()
    }

    fun asJsonArray(input: Any): JsonArray {
        return when (input) {
            is JsonArray -> {
                input
            }
            is JsonElement -> {
                // A single element that is not an array is wrapped, so an object becomes a
                // one-item array.
                JsonArray(listOf(input))
            }
            is String -> {
                // The string must hold a whole JSON array; an object or scalar in the text fails
                // to decode.
                kotlinxJson.decodeFromString<JsonArray>(input)
            }
            is List<*> -> {
                JsonArray(input.map { item ->
                    when (item) {
                        is JsonElement -> {
                            item
                        }
                        is String -> {
                            // String items are parsed as JSON text, not kept as string values, so
                            // each such item must itself be valid JSON.
                            kotlinxJson.decodeFromString<JsonElement>(item)
                        }
                        else -> {
                            kotlinxJson.decodeFromString<JsonElement>(serialize(item))
                        }
                    }
                })
            }
            else -> {
                val serialized = serialize(input)

                // This only decodes inputs that Gson writes as an array; a plain object serializes
                // to a JSON object and fails here.
                kotlinxJson.decodeFromString<JsonArray>(serialized)
            }
        }
    }

    fun asJsonObject(input: Any): JsonObject {
        return when (input) {
            is JsonObject -> {
                input
            }
            is String -> {
                kotlinxJson.decodeFromString<JsonObject>(input)
            }
            else -> {
                kotlinxJson.decodeFromString<JsonObject>(serialize(input))
            }
        }
    }

    fun <T> deserialize(json: String, type: Type): T {
        return gson.fromJson(json, type)
    }

    fun <T> serialize(obj: T): String {
        return gson.toJson(obj)
    }
}
