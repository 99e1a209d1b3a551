/*
 * Pairs an integer code with a raw byte payload in one value.
 */
package com.belnevio.sse.networking

data class NetworkResponse(
    val code: Int,
    val data: ByteArray
)
