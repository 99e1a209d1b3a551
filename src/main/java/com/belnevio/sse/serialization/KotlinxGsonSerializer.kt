/*
 * Turns kotlinx JsonElement values into the matching Gson JsonElement, so Gson can embed them when
 * it writes JSON. Nulls map directly. Objects and arrays are rebuilt by printing their text and
 * parsing it with defaultGson. Primitives are sorted by checks run in order: the string flag
 * first, then the three patterns. When none of these match, a warning is logged and the content
 * falls back to a string.
 */
package com.belnevio.sse.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.belnevio.sse.logging.Bio
import java.lang.reflect.Type
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class KotlinxGsonSerializer : JsonSerializer<kotlinx.serialization.json.JsonElement> {
    private val booleanPattern: Regex = Regex("(true|false)")
    /**
     * matches() needs the whole content to fit, so this accepts only unsigned runs of digits.
     */
    private val integerPattern: Regex = Regex("[0-9]*")
    /**
     * The unescaped dot matches any one character, so "1.5", "-2" and "1e5" all pass, while
     * "1.5e10" does not.
     */
    private val decimalPattern: Regex = Regex("[\\-0-9]*.[\\-0-9]*")

    override fun serialize(
        src: kotlinx.serialization.json.JsonElement,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        val jsonElement: JsonElement = when (src) {
            is JsonNull -> {
                com.google.gson.JsonNull.INSTANCE
            }
            is JsonObject -> {
                defaultGson.fromJson(src.toString(), com.google.gson.JsonObject::class.java)
            }
            is JsonArray -> {
                defaultGson.fromJson(src.toString(), com.google.gson.JsonArray::class.java)
            }
            is JsonPrimitive -> {
                if (src.isString) {
                    com.google.gson.JsonPrimitive(src.content)
                } else if (booleanPattern.matches(src.content)) {
                    com.google.gson.JsonPrimitive(src.content == "true")
                } else if (integerPattern.matches(src.content)) {
                    // Values outside the Long range are kept whole as a BigInteger. "-5" has a
                    // minus sign, so the decimal branch handles it instead.
                    com.google.gson.JsonPrimitive(src.content.toLongOrNull() ?: src.content.toBigInteger())
                } else if (decimalPattern.matches(src.content)) {
                    // Parsing the raw text yields a numeric Gson primitive rather than a string.
                    defaultGson.fromJson(src.content, com.google.gson.JsonPrimitive::class.java)
                } else {
                    Bio.w("JSON primitive type not recognized. Resulting serialized JSON may be incorrect.")
                    // Content that matches no pattern is written as a quoted string; for example,
                    // 1.5e10 comes out as "1.5e10".
                    com.google.gson.JsonPrimitive(src.content)
                }
            }
            else -> {
                defaultGson.fromJson(src.toString(), JsonElement::class.java)
            }
        }
        return jsonElement
    }
}
