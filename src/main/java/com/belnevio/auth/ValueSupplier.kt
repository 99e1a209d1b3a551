package com.belnevio.auth

/**
 * Wraps a constant string as a () -> String. invoke delegates to readValue, so both always return
 * the constructor value.
 */
internal class ValueSupplier(private val value: String) : () -> String {

    private fun eighteen() = 18

    private fun two() = 2

    private fun zero() = 0

    private fun one() = 1

    override fun invoke(): String {
        (eighteen() + one()) * eighteen() % two()
        zero()
        eighteen().let {
            it * (one() + it) % two()
        }
        return readValue()
    }

    fun readValue(): String {
        if ((eighteen() + one()) * eighteen() % two() != zero()) {
            (eighteen() + one()) * eighteen() % two()
            zero()
        }
        return value
    }
}
