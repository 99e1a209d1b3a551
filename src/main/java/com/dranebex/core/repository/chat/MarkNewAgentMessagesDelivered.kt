package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.utils.log.KusLog

/**
 * Marks the messages without a delivery action in every channel as delivered, in batches.
 * In recovery mode, returns each non-empty result paired with its key.
 */
internal suspend fun KusChatMessageRepositoryImpl.markNewAgentMessagesDeliveredInternal(
    isFromRecovery: Boolean,
): List<Pair<String, List<KusChatMessage>>> {
    val channelsWithAutoReplyMessages = mutableListOf<Pair<String, List<KusChatMessage>>>()
    try {
        if (isFromRecovery) {
            KusLog.kusLogDebug("[PubNubRecovery] Starting markNewAgentMessagesDelivered - recovery mode")
        }
        val chatListResult = pubnubService.fetchAllChannelList()
        if (chatListResult is KusResult.Success) {
            chatListResult.data.forEach { channelId ->
                val chatMessagesPair = pubnubService.fetchMessagesWithoutDeliveryAction(channelId)
                if (chatMessagesPair != null) {
                    val firstChatTimeToken = chatMessagesPair.first
                    // Nulls are dropped before batching, so each batch holds up to 10 real
                    // messages.
                    val chatMessages = chatMessagesPair.second.filterNotNull()

                    // Process in batches of 10
                    for (start in chatMessages.indices step 10) {
                        // minOf clamps the last batch, so 23 messages go out as 0–10, 10–20 and
                        // 20–23.
                        val end = minOf(start + 10, chatMessages.size)
                        val batch = chatMessages.subList(start, end)

                        // Mark this batch as delivered
                        markAsDelivered(
                            lastDeliveredTimeToken = firstChatTimeToken,
                            messages = batch,
                        )
                    }

                    if (isFromRecovery && chatMessages.isNotEmpty()) {
                        // Pairs the conversation id of the channel with all its non-null messages.
                        channelsWithAutoReplyMessages.add(Pair(pubnubService.channelIdFromChannelName(channelId), chatMessages))
                    }
                }
            }
        } else {
            if (isFromRecovery) {
                KusLog.kusLogError("[PubNubRecovery] Failed to fetch channel list: $chatListResult")
            }
        }
    } catch (ex: Exception) {
        // An exception stops the remaining channels, and the pairs collected so far are still
        // returned. This is logged even outside recovery mode.
        KusLog.kusLogError("[PubNubRecovery] Error while marking message as delivered on init", ex)
    }
    return channelsWithAutoReplyMessages
}
