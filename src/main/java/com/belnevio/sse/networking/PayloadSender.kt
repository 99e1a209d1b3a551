/*
 * Sends a byte payload to a URL as the one file part of a multipart form POST. The send goes
 * through a lazily built OkHttp client, which carries whatever interceptors NetworkInterceptors
 * holds when the client is first used.
 */
package com.belnevio.sse.networking

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/** The interceptors every SDK client gets; none by default. */
object NetworkInterceptors {
    val interceptors = mutableListOf<okhttp3.Interceptor>()

    /**
     * Adds the listed interceptors in list order, so they run in that order on each call.
     */
    fun inject(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder.apply { interceptors.forEach { addInterceptor(it) } }
}

/** Posts a payload as the single part of a multipart/form-data body. */
internal object PayloadSender {
    /**
     * Built on the first send; interceptors added to the list after that do not reach this client.
     */
    private val client: OkHttpClient by lazy { NetworkInterceptors.inject(OkHttpClient.Builder()).build() }

    fun sendPayloadMultipart(url: String, payload: ByteArray): NetworkResponse {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("payload", "payload.json", payload.toRequestBody("application/json".toMediaType()))
            .build()
        val request = okhttp3.Request.Builder().url(url).post(body).build()
        // Blocks the calling thread. A missing body gives an empty array, and non-2xx codes are
        // returned rather than thrown, while I/O failures propagate from execute.
        client.newCall(request).execute().use { response ->
            return NetworkResponse(response.code, response.body?.bytes() ?: ByteArray(0))
        }
    }
}
