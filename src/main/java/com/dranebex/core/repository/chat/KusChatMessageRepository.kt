/*
 * Declares the message operations a chat needs: delivery receipts, history paging, sending with
 * attachments, uploads and typing status. Each operation returns KusResult, so callers handle
 * failure the same way, and clear() drops any state an implementation keeps.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment

interface KusChatMessageRepository {
    suspend fun markNewAgentMessagesDelivered(isFromRecovery: Boolean): List<Pair<String, List<KusChatMessage>>>
    suspend fun transformMessage(conversationId: String, message: KusChatMessage): KusResult<KusChatMessage>
    /**
     * Items are typed Any; the implementation casts each one to KusChatMessage.
     */
    suspend fun fetchChatMessages(conversationId: String, page: Int, pageSize: Int, startTimeToken: Long?): KusResult<List<Any>>
    /**
     * In the implementation, timeStamp is multiplied by 10,000 into a start time token and page 1
     * is read.
     */
    suspend fun fetchChatMessagesBeforeTimestamp(conversationId: String, timeStamp: Long?, pageSize: Int): KusResult<List<Any>>
    suspend fun fetchHistoricChatMessages(conversationId: String, page: Int, pageSize: Int): KusResult<List<Any>>
    suspend fun uploadAttachments(attachments: List<KusUploadAttachment>): KusResult<List<KusChatAttachment>>
    suspend fun sendMessageWithAttachment(
        body: String?,
        action: String?,
        lastDeflectionData: KusKbLastDeflectionData?,
        attachments: List<KusChatAttachment>?,
        conversationId: String,
        initialAgentMessages: List<String>?,
    ): KusResult<KusChatMessage>
    suspend fun sendTypingStatus(conversationId: String, typingStatus: KusTypingStatus): KusResult<Boolean>
    fun clear()
}
