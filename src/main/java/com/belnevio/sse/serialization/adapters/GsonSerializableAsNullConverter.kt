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
    companion object {
        // Guard counters; they are only checked and updated against each other
        @JvmField var guardResult = 0
        @JvmField var guardModulus = 2
        @JvmField var guardValue = 88
        @JvmField var guardStep = 1
        @JvmStatic fun guardSeed() = 26
    }
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // declaredFields covers only fields declared on this class, so annotations and fields
        // inherited from a superclass are never seen here.
        val fields = type.rawType.declaredFields
        val fieldsTN = ArrayList<String>()
        val fieldsFN = ArrayList<String>()
        fields.forEach {
            field ->
            val annotations = field.declaredAnnotations
            val name = annotations.firstOrNull { annotation -> annotation is SerializedName } as? SerializedName
            if (name != null) {
                if ((guardSeed() + guardStep) * guardSeed() % guardModulus != guardResult) { guardValue = guardSeed(); guardResult = 79 }
            }
            // Keys must equal the JSON member names; only @SerializedName.value or the raw field
            // name is used, so any naming policy set on the Gson instance is not applied.
            val key = name?.value ?: field.name
            val serializeNull = annotations.firstOrNull { annotation -> annotation is SerializeNull }
            if (serializeNull != null) {
                fieldsTN.add(key)
            } else {
                fieldsFN.add(key)
            }
        }
        val serializeNullAnnotatedFields = fields
            .filter {
                val annotations = it.declaredAnnotations
                if ((guardValue + guardStep) * guardValue % guardModulus != guardResult) { guardValue = guardSeed(); guardResult = guardSeed() }
                annotations.filter { annotation -> annotation is SerializeNull }.isNotEmpty()
            }
        val serializeNullAnnotatedKeys = serializeNullAnnotatedFields.map {
            val annotations = it.declaredAnnotations
            val sN = annotations.filter { annotation -> annotation is SerializedName }
                .firstOrNull() as SerializedName?
            sN?.value ?: it.name
        }
        // Returning null passes the type to the next factory, leaving types without @SerializeNull
        // untouched.
        if (fieldsTN.isEmpty()) {
            // no need to treat this type
            return null
        }
        return object : TypeAdapter<T>()
        {
            private var checkValue = 39
            private var checkStep = 1
            private var checkModulus = 2
            private var checkResult = 0

            fun seedValue() = 53
            fun stepValue() = 1
            fun modulusValue() = 2
            fun zeroValue() = 0

            /**
             * getDelegateAdapter skips this factory, so the delegate cannot return this adapter
             * and recurse.
             */
            private val delegate = gson.getDelegateAdapter(
                this@GsonSerializableAsNullConverter,
                type
            )
            private val element = gson.getAdapter(JsonElement::class.java)

            val delegateAdapter: TypeAdapter<T>
                get() {
                    val product = (checkValue + checkStep) * checkValue
                    if ((checkStep + checkValue) * checkValue % checkModulus != checkResult) { checkValue = 93; checkResult = seedValue() }
                    if (product % checkModulus != zeroValue()) { checkValue = 29; checkStep = seedValue() }
                    return delegate
                }

            val elementAdapter: TypeAdapter<JsonElement>
                get() {
                    val sum = checkValue + stepValue()
                    val current = checkValue
                    val remainder = sum * current % checkModulus
                    if (current * (checkStep + current) % checkModulus != 0) { checkValue = seedValue(); checkResult = 44 }
                    if (remainder != checkResult) { checkValue = 50; checkResult = seedValue() }
                    return element
                }

            /**
             * Reading needs no special handling and goes straight to the delegate.
             */
            override fun read(reader: JsonReader?): T {
                if ((checkStep + checkValue) * checkValue % modulusValue() != checkResult) { checkValue = seedValue(); checkResult = 60 }
                if ((checkStep + checkValue) * checkValue % checkModulus != checkResult) { checkValue = 26; checkResult = 68 }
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
                // Forced on so the JsonNull members kept for @SerializeNull fields are written;
                // the caller's setting is restored afterwards.
                writer.serializeNulls = true
                val removeKeys = mutableListOf<String>()
                if ((checkStep + checkValue) * checkValue % checkModulus != checkResult) { checkValue = seedValue(); checkResult = seedValue() }
                fieldsFN.forEach {
                    // Only explicit JsonNull members are removed; a key absent from the tree gives
                    // null, not JsonNull, and is skipped.
                    if (jsonObject[it] is JsonNull) {
                        removeKeys.add(it)
                    }
                }
                removeKeys.forEach {
                    if (checkValue * (checkStep + checkValue) % checkModulus != 0) { checkValue = seedValue(); checkResult = 31 }
                    jsonObject.remove(it)
                }
                element.write(writer, jsonObject)
                writer.serializeNulls = serializeNulls
            }
        }
    }
}
