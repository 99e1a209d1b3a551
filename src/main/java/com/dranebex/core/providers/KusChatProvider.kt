/*
 * Defines the contract for a customer chat backend. Most operations are suspend functions that
 * return a KusResult, so failures come back as values. A few calls are plain functions, or declare
 * thrown exceptions (InterruptedException, KusApplicationException, PubNubException) for Java
 * callers. Two LiveData streams expose the active conversation ids and the unread count. A
 * listener registry lets callers receive chat callbacks.
 */
package com.dranebex.core.providers

import androidx.lifecycle.LiveData
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.chat.KusActiveAssistant
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.repository.KusAiAgentInfo
import com.pubnub.api.PubNubException
import kotlin.ReplaceWith

interface KusChatProvider {
    /**
     * The ids arrive as a Set, so each active conversation id appears at most once in an emitted
     * value.
     */
    fun observeActiveConversationIds(): LiveData<Set<String>>
    fun observeUnreadCount(): LiveData<Int>

    suspend fun init(): KusResult<Boolean>

    suspend fun isChatAvailable(): KusResult<KusChatAvailability>

    /**
     * logOut is not a suspend function, unlike logIn, and it declares InterruptedException. Java
     * callers must handle that exception; Kotlin callers are not forced to.
     */
    @Throws(InterruptedException::class)
    fun logOut()

    suspend fun logIn(jwtToken: String): KusResult<KusIdentifiedCustomer>

    /**
     * Both the schedule id and the result value are nullable, so null is an accepted argument and
     * a success may carry no schedule.
     */
    suspend fun overrideBusinessSchedule(scheduleId: String?): KusResult<KusSchedule?>

    suspend fun overrideAssistant(assistantId: String): KusResult<KusAssistant>

    suspend fun overrideBrand(brandId: String): KusResult<KusChatSetting>

    /**
     * The whole return type is nullable, so a caller must handle a null result as well as a failed
     * KusResult.
     */
    suspend fun changeActiveAssistant(activeAssistant: KusActiveAssistant): KusResult<KusAssistant>?

    suspend fun describeCustomer(describeAttributes: KusCustomerDescribeAttributes): KusResult<Boolean>

    suspend fun describeConversation(conversationId: String, customAttributes: Map<String, Any>?): KusResult<Boolean>

    /**
     * messages and attachments have no defaults and must always be passed, even as null.
     */
    suspend fun createConversation(
        title: String? = null, messages: (List<String>?), attachments: (List<KusUploadAttachment>?),
        messageAction: KusMessageAction? = null,
        lastDeflectionData: KusKbLastDeflectionData? = null,
        attributes: Map<String, Any>? = null,
        initialAgentMessages: List<String>? = null,
        assistantId: String? = null
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>>

    /**
     * The list inside a successful result may itself be null, so callers must not assume an empty
     * list.
     */
    suspend fun fetchConversations(page: Int, pageSize: Int): KusResult<List<KusConversation>?>

    /**
     * Items are typed Any, so callers must check each element's type before use. The start time
     * token is optional and defaults to null.
     */
    suspend fun fetchChatMessages(conversationId: String, page: Int, pageSize: Int, startTimeToken: Long? = null): KusResult<List<Any>?>

    suspend fun getConversation(conversationId: String): KusResult<KusConversation?>

    suspend fun fetchConversation(conversationId: String): KusResult<KusConversation?>

    suspend fun getHistoricChatMessages(conversationId: String, page: Int, pageSize: Int): KusResult<List<Any>?>

    suspend fun getChatMessagesBeforeTimestamp(conversationId: String, timeStamp: Long?, pageSize: Int): KusResult<List<Any>?>

    /**
     * This returns a plain map keyed by channel name instead of a KusResult, and each channel's
     * value may be null.
     */
    suspend fun getTimeTokenMap(channelNames: List<String>): Map<String, Long?>

    suspend fun getInitialMessages(assistantId: String? = null): KusResult<List<KusChatMessage>?>

    /**
     * This returns a KusResult and also declares KusApplicationException for Java callers, so
     * callers must be ready for both a failed result and a thrown exception.
     */
    @Throws(KusApplicationException::class)
    suspend fun sendMessageWithAttachments(
        body: String?,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
        isFirstMessage: Boolean = false,
        lastDeflectionData: KusKbLastDeflectionData? = null,
        initialAgentMessages: List<String>? = null,
        assistantId: String? = null,
    ): KusResult<KusChatMessage>

    suspend fun endConversation(conversationId: String): KusResult<KusConversation?>

    @Deprecated(
        replaceWith = ReplaceWith(expression = "markSessionAsRead(conversationId)"),
        message = "Use markSessionAsRead(conversationId) instead. The messageIds and satisfactionId parameters are ignored - all unread messages and CSAT (if it exists) will be marked as read."
    )
    suspend fun markRead(
        conversationId: String,
        messageIds: List<String>? = emptyList(),
        satisfactionId: String? = "",
    )

    /**
     * Like markRead, this returns nothing, so a caller gets no success or failure value back.
     */
    suspend fun markSessionAsRead(
        conversationId: String,
    )

    suspend fun sendTypingStatus(conversationId: String, typingStatus: KusTypingStatus): KusResult<Boolean>

    fun addChatListener(listener: KusChatListener)

    fun removeChatListener(listener: KusChatListener)

    fun removeAllListeners()

    suspend fun getAiAgentInitialMessage(): KusResult<String?>

    /**
     * Subscribing and unsubscribing both take the shared channel name. Both also declare
     * PubNubException alongside their KusResult return.
     */
    @Throws(PubNubException::class)
    suspend fun subscribeToTypingStatus(sharedChannel: String) : KusResult<Boolean>

    @Throws(PubNubException::class)
    suspend fun unsubscribeFromTypingStatus(sharedChannel: String) : KusResult<Boolean>

    /**
     * The outcome is reported only through the optional callback, not a return value. Passing null
     * means the caller never sees the result.
     */
    suspend fun checkPubNubConnectionAndReconnectIfNeeded(completion: ((KusResult<Unit>) -> Unit)?)

    /**
     * The satisfaction id, the response body and the owning conversation id must all be supplied
     * together.
     */
    suspend fun submitSatisfactionForm(
        conversationSatisfactionId: String,
        response: KusSatisfactionNetworkPostBody,
        conversationId: String
    ): KusResult<KusSatisfaction?>

    /**
     * This is a plain call, not a suspend one, that returns nothing. Any error can therefore only
     * surface as a thrown PubNubException.
     */
    @Throws(PubNubException::class)
    fun sendPresenceActivity(presence: KusPresenceEvent)

    suspend fun sendArticlesClicked(conversationId: String, articleDeflection: KusKbLastDeflectionData?): KusResult<Boolean>

    suspend fun getAiAgentInfo(): KusResult<KusAiAgentInfo?>
    
    suspend fun getChatSettings(): KusResult<KusChatSetting?>
}
