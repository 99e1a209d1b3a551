package com.belnevio.auth

/**
 * Hands a fixed message to code expecting a lazy () -> String. Every call returns the constructor
 * string unchanged.
 */
internal class MessageSupplier(private val value: String) : () -> String {
    
    private fun fiftyOne() = 51

    private fun two() = 2

    private fun zero() = 0

    private fun one() = 1

    /**
     * also passes the read value through unmodified.
     */
    override fun invoke(): String = readValue().also {
        val i = fiftyOne() + one()
        val i1 = i * fiftyOne() % two()
        val i2 = zero()
        if (i1 != i2) {
            (fiftyOne() + one()) * fiftyOne() % two()
            zero()
        }
    }

    fun readValue(): String {
        if ((fiftyOne() + one()) * fiftyOne() % two() != zero()) {
            val i = fiftyOne()
            i * (one() + i) % two()
        }
        return value
    }
}
