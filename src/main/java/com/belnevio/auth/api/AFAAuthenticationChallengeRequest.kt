/*
 * Serializable request whose payload holds an optional user account id, sent as Base64 text.
 */
package com.belnevio.auth.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name acts as the type tag when this is serialized polymorphically as an AFARequest.
 */
@Serializable
@SerialName("afa_authentication_challenge_request")
data class AFAAuthenticationChallengeRequest(
    override val data: Data,
) : AFARequest {

    @Serializable
    class Data(
        @Serializable(BytesAsBase64Serializer::class)
        val userAccountId: ByteArray?,
    )
}
