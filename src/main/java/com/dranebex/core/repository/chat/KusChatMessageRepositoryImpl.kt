/*
 * Bridges the REST client and the realtime service for messages. History comes from a
 * conversation's realtime channel, and the user repository fills in the sender of each OUT
 * message. Sent messages come back over REST and pass through the same transformMessage step, so
 * sent and fetched messages get the same treatment. Channel names always come from conversation
 * ids through channelNameFromChannelId, with the shared variant used for typing.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kusResult
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.services.KusPubnubService

/** Messages: history and delivery receipts over realtime, sending and uploads over the REST API. */
class KusChatMessageRepositoryImpl internal constructor(
    private val api: KusClientChatApi,
    internal val pubnubService: KusPubnubService,
    private val userRepository: KusUserRepository,
) : KusChatMessageRepository {

    override suspend fun markNewAgentMessagesDelivered(isFromRecovery: Boolean) = markNewAgentMessagesDeliveredInternal(isFromRecovery)

    /** Adds a delivered receipt to each message, on its conversation's channel. */
    internal suspend fun markAsDelivered(lastDeliveredTimeToken: String, messages: List<KusChatMessage>) {
        // Each message uses its own timetoken; only messages without one fall back to
        // lastDeliveredTimeToken, which must then parse as a Long.
        messages.forEach { message ->
            pubnubService.markAsDelivered(message.pubnubTimetoken ?: lastDeliveredTimeToken.toLong(),
                pubnubService.channelNameFromChannelId(message.conversationId))
        }
    }

    /** Agent messages get their sender; a sender that can't be looked up keeps its id. */
    override suspend fun transformMessage(conversationId: String, message: KusChatMessage): KusResult<KusChatMessage> {
        // Mutates the message passed in, so the caller's object also gets the conversation id and
        // sender.
        message.conversationId = conversationId
        val senderId = message.sentById
        if (message.direction == KusChatMessageDirection.OUT && senderId != null) {
            // A failed lookup or a null user becomes a placeholder KusUser holding only the id, so
            // one unknown sender does not fail the whole page.
            message.sentByUser = runCatching { userRepository.getUser(senderId) }.getOrNull() ?: KusUser(id = senderId)
        }
        return KusResult.Success(message)
    }

    /** Newest page first: page 1 holds the last pageSize messages, in the order they were sent. */
    override suspend fun fetchChatMessages(conversationId: String, page: Int, pageSize: Int, startTimeToken: Long?): KusResult<List<Any>> =
        when (val history = pubnubService.getChatHistory(pubnubService.channelNameFromChannelId(conversationId), startTimeToken)) {
            is KusResult.Success -> KusResult.Success(
                history.data.dropLast((page - 1) * pageSize).takeLast(pageSize).map {
                    // Paging trace with 50 messages and pageSize 20: page 1 gives items 31–50,
                    // page 2 drops the last 20 and takes items 11–30, page 3 gives items 1–10, and
                    // page 4 is empty.
                    transformMessage(conversationId, it as KusChatMessage).dataOrNull ?: it
                },
            )
            else -> history
        }

    /**
     * Converts milliseconds to a realtime timetoken in 100-nanosecond units; for example, 1,000 ms
     * becomes 10,000,000. A null timestamp reads from the newest message.
     */
    override suspend fun fetchChatMessagesBeforeTimestamp(conversationId: String, timeStamp: Long?, pageSize: Int) =
        fetchChatMessages(conversationId, 1, pageSize, timeStamp?.times(10_000))

    /**
     * With no start token, pages count back from the newest stored message.
     */
    override suspend fun fetchHistoricChatMessages(conversationId: String, page: Int, pageSize: Int) =
        fetchChatMessages(conversationId, page, pageSize, null)

    /**
     * Uploads run one after another. The first exception stops the mapping, and items already
     * uploaded are not returned.
     */
    override suspend fun uploadAttachments(attachments: List<KusUploadAttachment>): KusResult<List<KusChatAttachment>> = kusResult {
        attachments.map { api.upload(it) }
    }

    override suspend fun sendMessageWithAttachment(
        body: String?,
        action: String?,
        lastDeflectionData: KusKbLastDeflectionData?,
        attachments: List<KusChatAttachment>?,
        conversationId: String,
        initialAgentMessages: List<String>?,
    ): KusResult<KusChatMessage> = try {
        // Null arguments become null values in the body map, not missing keys.
        val message = api.sendMessage(
            conversationId,
            mapOf(
                "body" to body, "action" to action, "articles" to lastDeflectionData?.articles,
                "attachmentIds" to attachments?.map { it.id }, "initialMessages" to initialAgentMessages,
            ),
        )
        // Runs the same conversation-id and sender step as fetched messages before returning.
        transformMessage(conversationId, message)
    } catch (e: Exception) {
        // Any exception from sending or transforming is returned as an Error instead of
        // propagating.
        KusResult.Error(e)
    }

    /**
     * Typing status goes on the shared variant of the conversation channel, unlike receipts and
     * history, which use the plain channel.
     */
    override suspend fun sendTypingStatus(conversationId: String, typingStatus: KusTypingStatus) =
        pubnubService.sendTypingStatus(typingStatus, pubnubService.channelNameFromChannelId(conversationId, shared = true))

    /** Nothing is kept here; senders are cached by the user repository. */
    override fun clear() {}
}
