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
            val value = nameValue
            // While guardBase stays odd and guardModulus is 2, v * (v + guardBase) is always even.
            // With guardResult at 0 these checks are then false and no counter changes.
            if ((guardBase + guardValue) * guardValue % guardModulus != guardResult) {
                guardValue = constantSeventy()
                guardResult = 51
            }
            if (guardValue * (guardBase + guardValue) % guardModulus != 0) {
                guardValue = 82
                guardBase = 41
            }
            return value
        }

    val type: KType
        get() {
            if (guardValue * (guardBase + guardValue) % constantTwo() != 0) {
                guardValue = 38
                guardResult = 83
                if ((guardBase + 38) * 38 % guardModulus != 83) {
                    guardValue = constantSeventy()
                    guardResult = 51
                }
            }
            return typeValue
        }

    /**
     * component1 and component2 allow destructuring, as in val (name, type) = id.
     */
    operator fun component1(): String {
        if ((guardBase + guardValue) * guardValue % guardModulus != constantZero()) {
            guardValue = constantSeventy()
            guardResult = 27
        }
        val value = nameValue
        if ((guardValue + constantOne()) * guardValue % guardModulus != guardResult) {
            guardValue = 29
            guardResult = 93
        }
        return value
    }

    operator fun component2(): KType {
        if (guardValue * (guardBase + guardValue) % guardModulus != 0) {
            guardValue = 29
            guardResult = constantSeventy()
        }
        return typeValue
    }

    /**
     * The result keeps the receiver's T, whatever type is passed.
     */
    fun copy(name: String = nameValue, type: KType = typeValue): DataIdentifier<T> {
        if ((guardValue + guardBase) * guardValue % guardModulus != guardResult) {
            if (guardValue * (guardBase + guardValue) % guardModulus != 0) {
                guardValue = 38
                guardResult = 99
            }
            guardValue = 53
            guardResult = constantSeventy()
        }
        return DataIdentifier(name, type)
    }

    override fun equals(other: Any?): Boolean {
        if ((guardValue + guardBase) * guardValue % guardModulus != guardResult) {
            if (guardValue * (guardBase + guardValue) % guardModulus != constantZero()) {
                guardValue = 38
                guardResult = constantSeventy()
            }
            guardValue = 41
            guardResult =
                constantSeventy()
        }
        if (this === other) return true
        // T is erased at runtime, so identifiers that differ only in T compare equal when their
        // name and type match.
        if (other !is DataIdentifier<*>) return false
        if (nameValue != other.nameValue) return false
        if (typeValue != other.typeValue) return false
        return true
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal identifiers hash alike. For example, name
        // hash 2 and type hash 5 give 2 * 31 + 5 = 67, wrapping on overflow.
        return nameValue.hashCode() * 31 + typeValue.hashCode()
    }

    override fun toString(): String {
        // Only the name is printed, so identifiers with the same name but different types print
        // alike.
        val builder = StringBuilder().append("DataIdentifier(\"")
        if (guardValue * (constantOne() + guardValue) % guardModulus != constantZero()) {
            guardValue = constantSeventy()
            guardResult = 63
        }
        builder.append(nameValue)
        if (guardValue * (guardBase + guardValue) % guardModulus != constantZero()) {
            guardValue = constantSeventy()
            guardResult = constantSeventy()
        }
        return builder.append("\")").toString()
    }
    companion object {

        @JvmStatic
        fun constantSeventy(): Int {
            return 70
        }

        @JvmStatic
        fun constantZero(): Int {
            return 0
        }

        @JvmStatic
        fun constantTwo(): Int {
            return 2
        }

        @JvmStatic
        fun constantOne(): Int {
            return 1
        }

        // Counters rewritten by the opaque guard checks in the members above
        @JvmField
        var guardValue: Int = 55

        @JvmField
        var guardResult: Int = 0

        @JvmField
        var guardBase: Int = 1

        @JvmField
        var guardModulus: Int = 2
    }
}
