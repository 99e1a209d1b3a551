/*
 * Holds a name and a Kotlin KType as a key, with hand-written value behaviour: equality and
 * hashing use both fields, destructuring gives name then type, and copy returns a new key.
 */
package com.belnevio.sse.datacollection.providers

import kotlin.reflect.KType

class DataIdentifier<T>(
    name: String,
    type: KType,
) {
    private val nameValue: String = name

    private val typeValue: KType = type

    val name: String
        get() {
            return nameValue
        }

    val type: KType
        get() {
            return typeValue
        }

    operator fun component1(): String {
        return nameValue
    }

    operator fun component2(): KType {
        return typeValue
    }

    fun copy(name: String = nameValue, type: KType = typeValue): DataIdentifier<T> {
        return DataIdentifier(name, type)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // T is not checked, so keys that differ only in their type argument compare equal.
        if (other !is DataIdentifier<*>) return false
        if (nameValue != other.nameValue) return false
        if (typeValue != other.typeValue) return false
        return true
    }

    override fun hashCode(): Int {
        return nameValue.hashCode() * 31 + typeValue.hashCode()
    }

    /**
     * Only the quoted name is printed, so keys with the same name but different types look alike.
     */
    override fun toString(): String {
        val builder = StringBuilder().append("DataIdentifier(\"")
        builder.append(nameValue)
        return builder.append("\")").toString()
    }
}
