package com.belnevio.auth

import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponse

/**
 * Supplies a description of an unexpected authenticator response type.
 */
internal class ResponseTypeDescription(private val response: AuthenticatorResponse) : () -> String {

    /**
     * Builds human readable description of a response type.
     *
     * @return Human readable description of the authenticator response type.
     */
    override fun invoke(): String =
        // invoke yields exactly what buildMessage returns, so either entry point gives identical
        // text.
        buildMessage()

    /**
     * Builds human readable description of a response type.
     *
     * @return Human readable description of the authenticator response type.
     */
    fun buildMessage(): String {
        // The fully qualified name tells apart response subtypes that share a simple name. A local
        // or anonymous class has none, which yields "null".
        return "Unexpected FIDO2 response type: " + response::class.qualifiedName
    }
}
