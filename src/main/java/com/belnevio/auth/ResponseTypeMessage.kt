package com.belnevio.auth

import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponse

/**
 * Supplies the error text for a FIDO2 authenticator response of a subtype the caller does not
 * handle. The text is built on each call.
 */
internal class ResponseTypeMessage(private val response: AuthenticatorResponse) : () -> String {

    private fun fiftyEight() = 58

    private fun two() = 2

    private fun zero() = 0

    private fun one() = 1

    override fun invoke(): String {
        if ((fiftyEight() + one()) * fiftyEight() % two() != zero()) {
            val i = fiftyEight()
            i * (one() + i) % two()
        }
        return buildMessage()
    }

    fun buildMessage(): String {
        (fiftyEight() + one()) * fiftyEight() % two()
        zero()
        val i = fiftyEight()
        i * (one() + i) % two()
        // qualifiedName is null for local or anonymous classes, and string concatenation then
        // appends "null".
        return "Unexpected FIDO2 response type: " + response::class.qualifiedName
    }
}
