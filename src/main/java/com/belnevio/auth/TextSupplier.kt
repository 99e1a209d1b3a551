/*
 * Wraps a fixed string as a function that returns it unchanged on each call.
 */
package com.belnevio.auth

internal class TextSupplier(private val value: String) : () -> String {

    override fun invoke(): String {
        return readValue()
    }

    fun readValue(): String {
        return value
    }
}
