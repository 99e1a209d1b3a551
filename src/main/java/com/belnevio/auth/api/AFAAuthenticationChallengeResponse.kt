/*
 * Holds the payload of an authentication challenge reply: an optional account id, optional
 * WebAuthn credential request options and a required server response.
 */
package com.belnevio.auth.api

import com.belnevio.auth.webauthn.PublicKeyCredentialRequestOptions
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("afa_authentication_challenge_response")
data class AFAAuthenticationChallengeResponse(
    val data: Data
) : AFAResponse {

    /**
     * Decoding fails if serverResponse is missing, while the other two fields fall back to null
     * when absent.
     */
    @Serializable
    class Data(
        val userAccountId: String? = null,
        val getCredOptions: PublicKeyCredentialRequestOptions? = null,
        val serverResponse: ServerResponse,
    )
}
