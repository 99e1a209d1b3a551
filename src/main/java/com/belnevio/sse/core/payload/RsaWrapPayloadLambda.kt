/*
 * Passes awaited bytes and an AES key's encoded bytes to core.crypto.encryptRsa, returning the
 * result as base64 text.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.ext.base64Encode
import javax.crypto.SecretKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

private class RsaWrapPayloadLambda(
    private val core: OpaqueObjectCore,
    private val deferred: Deferred<ByteArray>,
    private val aesKey: SecretKey
) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        // Suspends until the deferred completes; if that deferred failed, await rethrows its
        // exception here.
        return core.crypto.encryptRsa(
            deferred.await(),
            aesKey.encoded
        ).base64Encode()
    }
}
