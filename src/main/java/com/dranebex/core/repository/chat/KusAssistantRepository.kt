/*
 * Fetches assistants from the REST API and caches each by id, so later getAssistant calls skip the
 * network. Also posts messages in assistant-led conversations and records knowledge-base
 * deflections. Cache entries live until clear().
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kusResult
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.network.api.KusClientChatApi
import java.util.concurrent.ConcurrentHashMap

/** Assistants, cached by id, and the messages of conversations an assistant leads. */
class KusAssistantRepository(private val api: KusClientChatApi) {
    private val assistants = ConcurrentHashMap<String, KusAssistant>()

    /**
     * Always calls the network and overwrites any existing cache entry; startDialog is passed
     * straight to the API.
     */
    suspend fun fetchAssistant(assistantId: String, startDialog: String?): KusResult<KusAssistant> = kusResult {
        api.assistant(assistantId, startDialog).also { assistants[assistantId] = it }
    }

    /**
     * A cache miss fetches with no startDialog. A cached entry is returned whatever startDialog
     * produced it.
     */
    suspend fun getAssistant(assistantId: String): KusResult<KusAssistant> =
        assistants[assistantId]?.let { KusResult.Success(it) } ?: fetchAssistant(assistantId, null)

    fun clear() {
        assistants.clear()
    }

    suspend fun postAssistantMessage(
        messageBody: String,
        messageAction: KusMessageAction?,
        conversationId: String,
        assistantId: String,
        firstMessage: Boolean,
        lastDeflectionData: KusKbLastDeflectionData?,
        attachments: List<KusChatAttachment>?,
    ): KusResult<KusChatMessage> = kusResult {
        // Absent optional values go into the body as null entries; for example, no attachments
        // gives "attachmentIds" to null, not an empty list.
        api.sendAssistantMessage(
            conversationId,
            mapOf(
                "body" to messageBody, "action" to messageAction?.value, "assistantId" to assistantId,
                "firstMessage" to firstMessage, "articles" to lastDeflectionData?.articles,
                "attachmentIds" to attachments?.map { it.id },
            ),
        )
    }

    /**
     * Yields true only when the API call returns without throwing; the API's own response is
     * ignored.
     */
    suspend fun putAssistantKbDeflections(conversationId: String, deflection: KusKbLastDeflectionData): KusResult<Boolean> = kusResult {
        api.putKbDeflections(conversationId, deflection.articles)
        true
    }
}
