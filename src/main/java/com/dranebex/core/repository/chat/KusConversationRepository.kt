/*
 * Keeps a per-id cache of conversations, filled by every REST call that returns one, so
 * getConversation can answer from memory. Realtime calls supply unread counts and active channel
 * lists, which are published through LiveData. postValue lets coroutines on any thread update
 * them. markSessionAsRead relies on the cached or fetched conversation to find its realtime
 * channel.
 */
package com.dranebex.core.repository.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.services.KusPubnubApi
import java.util.concurrent.ConcurrentHashMap

/** Conversations over the REST API (cached by id); unread counts, read receipts and active ids over realtime. */
class KusConversationRepository internal constructor(
    private val api: KusClientChatApi,
    private val pubnubService: KusPubnubApi,
) {
    private val conversations = ConcurrentHashMap<String, KusConversation>()
    /**
     * The sum of all per-conversation unread counts from the last fetchUnreadCount; it has no
     * value before the first fetch.
     */
    private val unreadCount = MutableLiveData<Int>()
    private val activeConversationIds = MutableLiveData<Set<String>>()

    /**
     * Stores the conversation under its id, replacing any older copy, and returns the same object
     * so results can be wrapped inline.
     */
    private fun cache(conversation: KusConversation) = conversation.also { conversations[it.id] = it }

    suspend fun createConversation(title: String, assistantId: String?, brandId: String?, attributes: Map<String, Any?>?) = kusResult {
        cache(api.createConversation(mapOf("title" to title, "assistantId" to assistantId, "brandId" to brandId, "custom" to attributes)))
    }

    suspend fun fetchConversations(page: Int, pageSize: Int, brandId: String?) = kusResult {
        // Every conversation in the page is cached; onEach returns the list unchanged.
        api.conversations(page, pageSize, brandId).onEach { cache(it) }
    }

    suspend fun endConversation(conversationId: String) = kusResult { cache(api.endConversation(conversationId)) }

    /**
     * Cached copies are returned without a refresh; fetchConversation forces fresh data.
     */
    suspend fun getConversation(conversationId: String): KusResult<KusConversation> =
        conversations[conversationId]?.let { KusResult.Success(it) } ?: fetchConversation(conversationId)

    suspend fun fetchConversation(conversationId: String) = kusResult { cache(api.conversation(conversationId)) }

    suspend fun markSessionAsRead(conversationId: String) {
        // Needs a channel of CONVERSATION type. If the conversation can't be loaded or has no such
        // channel, no read receipt is stored.
        val channel = getConversation(conversationId).dataOrNull?.channelInfo?.data?.channels
            ?.find { it.type == KusChannelType.CONVERSATION.value }?.name ?: return
        pubnubService.storeReadReceipt(channel)
    }

    suspend fun fetchUnreadCount(): KusResult<Map<String, Int>> = kusResult {
        // Example: counts {a=2, b=3} publish 5 to observers, while the per-conversation map itself
        // is returned.
        pubnubService.fetchUnreadCountMap().also { unreadCount.postValue(it.values.sum()) }
    }

    fun observeUnreadCount(): LiveData<Int> = unreadCount

    suspend fun fetchActiveConversationIds(brandId: String?) {
        // A failed fetch returns early and leaves the last published set in place.
        val channels = pubnubService.fetchActiveChannelList().dataOrNull ?: return
        // Channel names are turned back into conversation ids, and duplicates collapse in the set.
        activeConversationIds.postValue(channels.map { pubnubService.channelIdFromChannelName(it) }.toSet())
    }

    fun observeActiveConversationIds(): LiveData<Set<String>> = activeConversationIds

    suspend fun describeConversation(conversationId: String, customAttributes: Map<String, Any>?) = kusResult {
        // Null attributes are sent as an empty map.
        api.describeConversation(conversationId, customAttributes.orEmpty())
        true
    }

    suspend fun submitSatisfactionForm(
        conversationSatisfactionId: String,
        response: KusSatisfactionNetworkPostBody,
        conversationId: String,
    ): KusResult<KusSatisfaction> = kusResult {
        // The returned satisfaction carries the caller's conversationId, replacing whatever value
        // the API response held.
        api.submitSatisfaction(conversationSatisfactionId, response).copy(conversationId = conversationId)
    }

    /**
     * Only the conversation cache is emptied; both LiveData values keep their last posted values.
     */
    fun clear() {
        conversations.clear()
    }
}
