/*
 * Presents a fixed string as a function that yields it on every invocation.
 */
package com.belnevio.auth

internal class ValueSupplier(private val value: String) : () -> String {

    override fun invoke(): String {
        return readValue()
    }

    fun readValue(): String {
        return value
    }
}
