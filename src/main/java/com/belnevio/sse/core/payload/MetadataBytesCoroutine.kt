/*
 * Hashes the wrapped bytes with SHA-256 and returns the digest as Base64 text, through a
 * suspendable call operator.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.ext.base64Encode
import com.belnevio.sse.ext.sha256

import kotlinx.coroutines.CoroutineScope

internal class MetadataBytesCoroutine(private val input: ByteArray) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        return input.sha256().base64Encode()
    }
}
