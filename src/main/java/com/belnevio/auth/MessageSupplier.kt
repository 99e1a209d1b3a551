/*
 * Exposes a fixed string as a function that returns it on every call.
 */
package com.belnevio.auth

internal class MessageSupplier(private val value: String) : () -> String {

    override fun invoke(): String = readValue()

    fun readValue(): String {
        return value
    }
}
