/*
 * Holds the client data fields as one object that kotlinx.serialization can encode and decode.
 */
package com.belnevio.auth.webauthn

import kotlinx.serialization.Serializable

/**
 * Of these properties, only crossOrigin can hold null.
 */
@Serializable
open class CollectedClientData(
    val type: String,
    val challenge: String,
    val origin: String,
    val crossOrigin: Boolean?,
    val tokenBinding: TokenBinding,
)
