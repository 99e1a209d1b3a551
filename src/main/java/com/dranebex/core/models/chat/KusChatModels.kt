/*
 * Chat models shared by the REST API client and the realtime service, read and written with Moshi.
 * Most fields are nullable with defaults, so objects parse from partial JSON. Wire names come from
 * Json annotations and enum values wherever they differ from the Kotlin names.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.Json

/**
 * Selects what KusChatSetting.assistantId returns: WithId always its id, OrgDefault its own id or
 * else the org's, and None and AiAgent no assistant.
 */
sealed class KusActiveAssistant {
    data class OrgDefault(val id: String?) : KusActiveAssistant()
    data class WithId(val id: String) : KusActiveAssistant()
    object None : KusActiveAssistant()
    object AiAgent : KusActiveAssistant()
}

data class KusAssistant(
    val id: String? = null,
    val name: String? = null,
    val publicName: String? = null,
    val avatarUrl: String? = null,
    val messages: List<KusChatMessage> = emptyList(),
)

data class KusUser(
    val id: String? = null,
    val displayName: String? = null,
    val name: String? = null,
    val avatarURL: String? = null,
)

/**
 * "out" marks an agent's message: the realtime service sends delivered receipts and counts unread
 * messages only for OUT ones.
 */
enum class KusChatMessageDirection {
    @Json(name = "in") IN,
    @Json(name = "out") OUT,
}

data class KusChatAttachment(
    val id: String,
    val link: String? = null,
    val name: String? = null,
    val contentType: String? = null,
)

data class KusMessageTemplate(val body: String? = null, val meta: KusMessageMetaData? = null)

data class KusMessageMetaData(val isAiResponse: Boolean? = null)

data class KusConversation(
    val id: String,
    @Transient var rawJson: String? = null,
    val channelInfo: KusChannelInfo = KusChannelInfo(),
    val isInAssistantMode: Boolean? = null,
    @KusOptionalDate val createdAt: Long? = null,
    @KusOptionalDate val lastMessageAt: Long? = null,
    @KusOptionalDate val lockedAt: Long? = null,
    val lockedByCustomer: Boolean? = null,
    val ended: Boolean? = null,
)

data class KusChannelInfo(val data: KusChannelData = KusChannelData())
data class KusChannelData(val channels: List<KusChannel> = emptyList())
data class KusChannel(val name: String? = null, val type: String)

enum class KusChannelType(val value: String) {
    CONVERSATION("conversation"),
    SHARED_CONVERSATION("shared-conversation"),
}

data class KusCustomerDescribeAttributes(
    val emails: List<String>? = null,
    val phones: List<String>? = null,
    val socials: List<String>? = null,
    val custom: Map<String, Any?>? = null,
)

data class KusKbLastDeflectionData(val articles: List<String>)

data class KusMessageAction(val value: String?)

data class KusSatisfaction(val id: String? = null, val conversationId: String? = null, val rating: Int? = null)

data class KusSatisfactionNetworkPostBody(val rating: Int? = null, val comment: String? = null)

data class KusConversationPreview(val body: String? = null)

/** Typing states and their realtime wire values. */
enum class KusTypingStatus(val value: String) {
    /**
     * Values are the "status" strings of typing signals; the realtime service sends them and maps
     * received ones back through fromValue.
     */
    USER_TYPING_STARTED("typing"),
    USER_AI_ASSISTANT_TYPING_STARTED("ai-typing"),
    USER_TYPING_ENDED("typing-ended"),
    CUST_TYPING_STARTED("customer-typing"),
    CUST_TYPING_ENDED("customer-typing-ended");

    companion object {
        /**
         * Returns null for null or any unknown value, which makes the realtime service ignore that
         * signal.
         */
        fun fromValue(value: String?): KusTypingStatus? = values().firstOrNull { it.value == value }
    }
}

data class KusTypingIndicator(val status: KusTypingStatus, val user: KusUser?)

class KusUploadAttachment(
    val name: String,
    val mimeType: String,
    val size: Int,
    val bytes: ByteArray,
    val uri: Any?,
)
