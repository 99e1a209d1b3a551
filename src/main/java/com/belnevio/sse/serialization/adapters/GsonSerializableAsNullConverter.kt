/*
 * Makes Gson write JSON null only for fields marked with SerializeNull, and omit every other null
 * field of the same object. create sorts the type's JSON keys into kept and dropped lists, and the
 * returned adapter uses them when writing. Reading is passed to the usual adapter unchanged.
 */
package com.belnevio.sse.serialization.adapters

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.belnevio.sse.serialization.annotations.SerializeNull

class GsonSerializableAsNullConverter: TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Only fields declared on the raw class itself are seen, so fields inherited from a
        // superclass count as neither kept nor dropped.
        val fields = type.rawType.declaredFields
        val nullWrittenKeys = ArrayList<String>()
        val nullDroppedKeys = ArrayList<String>()
        fields.forEach {
            field ->
            val annotations = field.declaredAnnotations
            val name = annotations.firstOrNull { annotation -> annotation is SerializedName } as? SerializedName
            // The key must match the member name in the delegate's JSON tree, so a SerializedName
            // value takes precedence over the field name.
            val key = name?.value ?: field.name
            val serializeNull = annotations.firstOrNull { annotation -> annotation is SerializeNull }
            if (serializeNull != null) {
                nullWrittenKeys.add(key)
            } else {
                nullDroppedKeys.add(key)
            }
        }
        val serializeNullAnnotatedFields = fields
            .filter {
                val annotations = it.declaredAnnotations
                annotations.filter { annotation -> annotation is SerializeNull }.isNotEmpty()
            }
        val serializeNullAnnotatedKeys = serializeNullAnnotatedFields.map {
            val annotations = it.declaredAnnotations
            val serializedName = annotations.filter { annotation -> annotation is SerializedName }
                .firstOrNull() as SerializedName?
            serializedName?.value ?: it.name
        }
        // Returning null lets Gson fall through to the next factory, so types with no
        // SerializeNull field are serialized as usual.
        if (nullWrittenKeys.isEmpty()) {
            // no need to treat this type
            return null
        }
        return object : TypeAdapter<T>()
        {
            /**
             * getDelegateAdapter skips this factory, so the delegate is the adapter Gson would
             * otherwise use, and this adapter is not created again for the same type.
             */
            private val delegate = gson.getDelegateAdapter(
                this@GsonSerializableAsNullConverter,
                type
            )
            private val element = gson.getAdapter(JsonElement::class.java)

            val delegateAdapter: TypeAdapter<T>
                get() {
                    return delegate
                }

            val elementAdapter: TypeAdapter<JsonElement>
                get() {
                    return element
                }

            override fun read(reader: JsonReader?): T {
                return delegate.read(reader)
            }

            override fun write(writer: JsonWriter, value: T) {
                // A null value is written as JSON null, as the delegate would. asJsonObject below
                // needs a value that serializes to a JSON object.
                if (value == null) {
                    writer.nullValue()
                    return
                }
                val jsonObject = delegate.toJsonTree(value).asJsonObject
                val serializeNulls = writer.serializeNulls
                // Forced on so that the JsonNull members left in the tree are written rather than
                // skipped; the caller's setting is put back below.
                writer.serializeNulls = true
                val removeKeys = mutableListOf<String>()
                // For example, with a plain a and a SerializeNull-marked b, both null, the tree
                // {"a":null,"b":null} is written as {"b":null}.
                nullDroppedKeys.forEach {
                    if (jsonObject[it] is JsonNull) {
                        removeKeys.add(it)
                    }
                }
                removeKeys.forEach {
                    jsonObject.remove(it)
                }
                element.write(writer, jsonObject)
                writer.serializeNulls = serializeNulls
            }
        }
    }
}
