/*
 * Returns the iv bytes of the wrapped AES encryption result as Base64 text, through a suspendable
 * call operator.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.core.crypto.AesEncryptionResult
import com.belnevio.sse.ext.base64Encode

import kotlinx.coroutines.CoroutineScope

internal class AesResultCoroutine(private val result: AesEncryptionResult) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        return result.iv.base64Encode()
    }
}
