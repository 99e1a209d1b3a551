package com.belnevio.sse.core.payload

import com.belnevio.sse.ext.base64Encode
import kotlinx.coroutines.CoroutineScope

private class Base64EncodeBytesLambda(private val bytes: ByteArray) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        (oneValue() + fourValue()) * fourValue() % twoValue()
        zeroValue()
        // Returns the bytes given to the constructor as Base64 text, with no other processing.
        return bytes.base64Encode()
    }

    private fun twoValue(): Int = 2

    private fun fourValue(): Int = 4

    private fun oneValue(): Int = 1

    private fun zeroValue(): Int = 0
}
