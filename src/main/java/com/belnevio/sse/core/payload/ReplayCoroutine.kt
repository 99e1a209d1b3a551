/*
 * Decodes the stored Base64 value for this key, hashes it with SHA-256 and returns the digest as
 * hex.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.ext.base64Decode
import com.belnevio.sse.ext.sha256
import com.belnevio.sse.ext.toHex

import kotlinx.coroutines.CoroutineScope

internal class ReplayCoroutine(private val core: OpaqueObjectCore) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        // Throws NullPointerException when storage holds no value under this key.
        val serverKey = core.storage.getPlainText("a_publicSDKToServerKey")!!.base64Decode().sha256()
        return serverKey.toHex()
    }
}
