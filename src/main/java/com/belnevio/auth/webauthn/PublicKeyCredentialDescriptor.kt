/*
 * Serializable descriptor holding a credential's type, raw id bytes and optional transports.
 */
package com.belnevio.auth.webauthn

import com.belnevio.auth.api.BytesAsBase64Serializer
import kotlinx.serialization.Serializable

/**
 * The id is encoded as Base64 text, and missing transports decode to null.
 */
@Serializable
internal class PublicKeyCredentialDescriptor(
    val type: String,
    @Serializable(with = BytesAsBase64Serializer::class)
    val id: ByteArray,
    val transports: List<String>? = null
)
