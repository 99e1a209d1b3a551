package com.belnevio.auth.webauthn

import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * getClientExtensionResults has no default, so JSON must include it, even as null.
 */
@Serializable
class PublicKeyCredentialForAssertion(
    override val id: String,
    override val type: String,
    override val conditionalMediationAvailable: Boolean? = false,
    override val getClientExtensionResults: JsonObject?,
    override val response: AuthenticatorAssertionResponse
) : PublicKeyCredential {

    // Decoded lazily from the base64url id; delegated, so it is not serialized
    override val rawId: ByteArray by lazy{
        // A malformed id throws IllegalArgumentException here, on first read of rawId rather than
        // at construction.
        Base64.getUrlDecoder().decode(id)
    }

}
