/*
 * Talks to the chat REST API: each public method maps to one HTTP call, built by call and decoded
 * from the {data: ...} envelope by data. call resolves the base URL from DranebexCore on every
 * request and sends bodies as JSON through Moshi, or passes a ready multipart body as is. It
 * attaches a bearer tracking token obtained through token, which requests an anonymous identity
 * and stores it when the repository has none. Non-2xx answers throw KusApplicationException with
 * the method, path, status and body. The realtime service also uses parseMessage to read message
 * payloads.
 */
package com.dranebex.core.network.api

import com.dranebex.core.DranebexCore
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusAutomationMetadataResponse
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusCustomer
import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Every answer of the chat API comes in a {data: ...} frame. */
data class KusEnvelope<T>(val data: T)

/** What the SDK needs to open the realtime connection of the current identity. */
data class KusRealtimeConfig(
    val subscribeKey: String,
    val publishKey: String,
    val userId: String,
    val groupAll: String,
    val groupActive: String,
    val channelPrefix: String,
    val origin: String,
    val secure: Boolean = true,
)

/** Message fields the message model keeps out of its JSON form. */
private data class KusMessageExtras(val sentById: String? = null, val attachments: List<KusChatAttachment>? = null)

/**
 * The chat REST API over OkHttp and Moshi. Calls carry the tracking token as a bearer token; an anonymous one is
 * asked for on the first call. Failures throw.
 */
class KusClientChatApi(
    private val moshi: Moshi,
    private val trackingTokenRepository: KusTrackingTokenRepository,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Serializes token lookups, so a call that arrives while an anonymous identity is being
     * requested waits, then reads the repository again.
     */
    private val identityLock = Mutex()
    private val json = "application/json".toMediaType()

    private suspend fun token(): String = identityLock.withLock {
        // The !! throws when the identity answer has no token; the new identity is passed to the
        // repository before its token is used.
        trackingTokenRepository.getToken()?.token ?: identity().also { trackingTokenRepository.updateTokenWithCustomer(it) }.token!!
    }

    /**
     * identity() must pass auth=false because it runs inside token()'s lock, and Mutex is not
     * reentrant, so asking for a token there would wait forever. The token is resolved before
     * switching to the IO dispatcher.
     */
    private suspend fun call(method: String, path: String, body: Any? = null, auth: Boolean = true): String {
        val bearer = if (auth) token() else null
        return withContext(Dispatchers.IO) {
            val requestBody = when (body) {
                // OkHttp rejects POST, PUT and PATCH without a body, so those get an empty JSON
                // object, while GET goes without one.
                null -> if (method == "GET") null else "{}".toRequestBody(json)
                is RequestBody -> body
                else -> moshi.adapter(Any::class.java).toJson(body).toRequestBody(json)
            }
            // Example: base URL B and path /v1/users/u1 give B/v1/users/u1; query strings built by
            // the callers are joined unencoded.
            val request = Request.Builder().url(DranebexCore.getInstance().baseUrl() + path).method(method, requestBody)
            bearer?.let { request.header("Authorization", "Bearer $it") }
            client.newCall(request.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw KusApplicationException("$method $path failed (${response.code}): $text")
                text
            }
        }
    }

    /**
     * Wraps the wanted type in KusEnvelope<type> so Moshi decodes the data field as that type; a
     * JSON null answer throws via !!.
     */
    private fun <T> data(text: String, type: Type): T =
        moshi.adapter<KusEnvelope<T>>(Types.newParameterizedType(KusEnvelope::class.java, type)).fromJson(text)!!.data

    private fun list(type: Type): Type = Types.newParameterizedType(List::class.java, type)

    /** A message from its {data: message} frame, with its sender id and attachments. */
    fun parseMessage(text: String): KusChatMessage {
        val message = data<KusChatMessage>(text, KusChatMessage::class.java)
        // The same text is parsed a second time as KusMessageExtras to pick up sentById and
        // attachments, which the message model's JSON form leaves out.
        val extras = data<KusMessageExtras>(text, KusMessageExtras::class.java)
        message.sentById = extras.sentById
        message.attachments = extras.attachments
        return message
    }

    /**
     * rawJson keeps the full response text, envelope included.
     */
    private fun conversationOf(text: String) = data<KusConversation>(text, KusConversation::class.java).also { it.rawJson = text }

    suspend fun identity(): KusIdentifiedCustomer =
        data(call("POST", "/v1/identity", auth = false), KusIdentifiedCustomer::class.java)

    /**
     * Exchanges a customer JWT for an identity; the result is returned, not stored here.
     */
    suspend fun login(jwt: String): KusIdentifiedCustomer =
        data(call("POST", "/v1/identity/login", mapOf("jwt" to jwt), auth = false), KusIdentifiedCustomer::class.java)

    suspend fun currentCustomer(): KusCustomer = data(call("GET", "/v1/customers/current"), KusCustomer::class.java)

    suspend fun describeCustomer(attributes: Any) {
        call("PATCH", "/v1/customers/current", attributes)
    }

    /**
     * Example: brandId "b1" gives GET /v1/settings?brandId=b1, while null gives /v1/settings.
     */
    suspend fun settings(brandId: String?): KusChatSetting =
        data(call("GET", "/v1/settings" + (brandId?.let { "?brandId=$it" } ?: "")), KusChatSetting::class.java)

    suspend fun schedule(id: String): KusSchedule = data(call("GET", "/v1/schedules/$id"), KusSchedule::class.java)

    suspend fun realtime(): KusRealtimeConfig = data(call("GET", "/v1/realtime"), KusRealtimeConfig::class.java)

    /**
     * Example: page 2, pageSize 20 and brandId null request /v1/conversations?page=2&pageSize=20.
     */
    suspend fun conversations(page: Int, pageSize: Int, brandId: String?): List<KusConversation> = data(
        call("GET", "/v1/conversations?page=$page&pageSize=$pageSize" + (brandId?.let { "&brandId=$it" } ?: "")),
        list(KusConversation::class.java),
    )

    suspend fun createConversation(body: Map<String, Any?>): KusConversation = conversationOf(call("POST", "/v1/conversations", body))

    suspend fun conversation(id: String): KusConversation = conversationOf(call("GET", "/v1/conversations/$id"))

    /**
     * Ends a conversation by PATCHing {"ended": true} and returns the updated conversation.
     */
    suspend fun endConversation(id: String): KusConversation =
        conversationOf(call("PATCH", "/v1/conversations/$id", mapOf("ended" to true)))

    suspend fun describeConversation(id: String, attributes: Map<String, Any?>) {
        call("PATCH", "/v1/conversations/$id/custom", attributes)
    }

    suspend fun sendMessage(conversationId: String, body: Map<String, Any?>): KusChatMessage =
        parseMessage(call("POST", "/v1/conversations/$conversationId/messages", body))

    /**
     * Sends the bytes as a multipart "file" part named after the attachment, with its MIME type;
     * call passes the ready RequestBody through unchanged.
     */
    suspend fun upload(attachment: KusUploadAttachment): KusChatAttachment {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", attachment.name, attachment.bytes.toRequestBody(attachment.mimeType.toMediaType()))
            .build()
        return data(call("POST", "/v1/attachments", form), KusChatAttachment::class.java)
    }

    suspend fun assistant(id: String, startDialog: String?): KusAssistant =
        data(call("GET", "/v1/assistants/$id" + (startDialog?.let { "?startDialog=$it" } ?: "")), KusAssistant::class.java)

    suspend fun sendAssistantMessage(conversationId: String, body: Map<String, Any?>): KusChatMessage =
        parseMessage(call("POST", "/v1/conversations/$conversationId/assistant-messages", body))

    suspend fun putKbDeflections(conversationId: String, articles: List<String>) {
        call("PUT", "/v1/conversations/$conversationId/kb-deflections", mapOf("articles" to articles))
    }

    /**
     * Parsed without data() because the response model declares its own data list.
     */
    suspend fun getAutomationMetadata(page: Int, pageSize: Int): KusAutomationMetadataResponse = moshi
        .adapter(KusAutomationMetadataResponse::class.java)
        .fromJson(call("GET", "/v1/automations/metadata?page=$page&pageSize=$pageSize"))!!

    suspend fun user(id: String): KusUser = data(call("GET", "/v1/users/$id"), KusUser::class.java)

    suspend fun submitSatisfaction(id: String, body: Any): KusSatisfaction =
        data(call("POST", "/v1/satisfactions/$id/responses", body), KusSatisfaction::class.java)
}
