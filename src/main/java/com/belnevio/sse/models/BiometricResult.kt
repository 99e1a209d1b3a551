/*
 * Pairs a nullable result string with a date string; equality, hash and text form all use both
 * fields, and a null result is handled in each.
 */
package com.belnevio.sse.models

data class BiometricResult(val result: String?, val date: String) {

    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        if (other !is BiometricResult) return false

        if (result != other.result) {
            return false
        }
        if (date != other.date) return false
        return true
    }

    override fun hashCode(): Int {
        // A null result counts as 0, so a null result with a date hash of 7 gives a hash of 7.
        val resultHash = if (result == null) {
            0
        } else {
            result.hashCode()

        }

        return 31 * resultHash + date.hashCode()
    }

    override fun toString(): String {
        val sb = StringBuilder("BiometricResult(")

        sb.append("result=$result, ")
        sb.append("date=$date")
        sb.append(")")
        return sb.toString()
    }
}
