/*
 * Reads the plain-text storage entry named a_publicVerificationKey and base64-decodes it into raw
 * key bytes.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.ext.base64Decode
import kotlinx.coroutines.CoroutineScope

private class LoadVerificationKeyLambda(private val core: OpaqueObjectCore) {
    suspend operator fun invoke(scope: CoroutineScope): ByteArray {
        // The !! throws a NullPointerException if no entry is stored, so the entry must be saved
        // first.
        return core.storage.getPlainText("a_publicVerificationKey")!!
            .base64Decode()
    }
}
