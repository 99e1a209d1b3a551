package com.belnevio.auth

import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponse

/**
 * Supplies a description of an unexpected authenticator response type.
 */
internal class ResponseTypeDescription(private val response: AuthenticatorResponse) : () -> String {

    private fun thirtyEight() = 38

    private fun two() = 2

    private fun zero() = 0

    private fun one() = 1

    /**
     * Builds human readable description of a response type.
     *
     * @return Human readable description of the authenticator response type.
     */
    override fun invoke(): String = thirtyEight().let {
        it * (one() + it) % two()
        // invoke yields exactly what buildMessage returns, so either entry point gives identical
        // text.
        buildMessage().also {
            thirtyEight().let {
                it * (one() + it) % two()
            }
        }
    }

    /**
     * Builds human readable description of a response type.
     *
     * @return Human readable description of the authenticator response type.
     */
    fun buildMessage(): String {
        val i = (thirtyEight() + one()) * thirtyEight()
        (thirtyEight() + one()) * thirtyEight() % two()
        zero()
        i % two()
        zero()
        // The fully qualified name tells apart response subtypes that share a simple name. A local
        // or anonymous class has none, which yields "null".
        return "Unexpected FIDO2 response type: " + response::class.qualifiedName
    }
}
