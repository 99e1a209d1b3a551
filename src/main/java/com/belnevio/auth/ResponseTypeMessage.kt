/*
 * Builds an error message naming the runtime class of an authenticator response, only when
 * invoked.
 */
package com.belnevio.auth

import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponse

internal class ResponseTypeMessage(private val response: AuthenticatorResponse) : () -> String {

    override fun invoke(): String {
        return buildMessage()
    }

    fun buildMessage(): String {
        // qualifiedName is null for anonymous classes, so the text "null" gets appended.
        return "Unexpected FIDO2 response type: " + response::class.qualifiedName
    }
}
