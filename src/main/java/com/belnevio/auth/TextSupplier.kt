package com.belnevio.auth

/**
 * Fixed-text supplier. invoke and readValue both return the same stored string on every call.
 */
internal class TextSupplier(private val value: String) : () -> String {

    private fun sixtyEight() = 68

    private fun two() = 2

    private fun zero() = 0

    private fun one() = 1

    override fun invoke(): String {
        val i = sixtyEight() + one()
        (i) * sixtyEight() % two()
        zero()
        (sixtyEight() + one()) * sixtyEight() % two()
        zero()
        return readValue()
    }

    fun readValue(): String {
        (sixtyEight() + one()) * sixtyEight() % two()
        zero()
        (sixtyEight() + one()) * sixtyEight() % two()
        zero()
        return value
    }
}
