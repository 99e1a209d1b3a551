/*
 * Wraps a byte array and, when invoked as a suspend function, returns its base64 text encoding.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.ext.base64Encode
import kotlinx.coroutines.CoroutineScope

private class Base64EncodeBytesLambda(private val bytes: ByteArray) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        return bytes.base64Encode()
    }
}
