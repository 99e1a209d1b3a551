/*
 * Wraps a user's account id, username and display name in a serializable request whose type is
 * tagged by a fixed serial name.
 */
package com.belnevio.auth.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Requests a registration challenge.
 */
@Serializable
@SerialName("afa_registration_challenge_request")
class AFARegistrationChallengeRequest(
    val data: Data
) : AFARequest {
    /**
     * userAccountId is a ByteArray, so it is encoded with BytesAsBase64Serializer instead of the
     * default array encoding.
     */
    @Serializable
    class Data(
        @Serializable(with = BytesAsBase64Serializer::class)
        val userAccountId: ByteArray,
        val username: String,
        val displayName: String
    )
}
