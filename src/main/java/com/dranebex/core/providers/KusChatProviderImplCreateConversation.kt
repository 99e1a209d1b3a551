/*
 * Creates a conversation from a list of message bodies, sends each body into it, and returns the
 * conversation with the messages that were accepted. After validating the input, it takes the
 * title and the assistant and brand ids from the arguments or the chat settings, then creates the
 * conversation through `conversationRepository`. Before sending, it reads the customer id from the
 * new conversation's raw JSON to set the tracking customer and start PubNub subscriptions. The
 * messages go out one after another, and listeners are notified at the end. Failed sends are
 * dropped rather than reported.
 */
package com.dranebex.core.providers

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusUploadAttachment

internal suspend fun KusChatProviderImpl.createConversationAndSend(
    messages: List<String>?,
    assistantId: String?,
    title: String?,
    attributes: Map<String, Any?>?,
    messageAction: KusMessageAction?,
    attachments: List<KusUploadAttachment>?,
    lastDeflectionData: KusKbLastDeflectionData?,
    initialAgentMessages: List<String>?
): KusResult<Pair<KusConversation, List<KusChatMessage>>> {
    // A null or empty list returns an error before any settings lookup or repository call.
    if (messages.isNullOrEmpty()) {
        return KusResult.Error(
            KusApplicationException("Error while creating conversation. Cannot create conversation with empty chat message")
        )
    }

    // Get settings for assistantId and brandId
    val finalAssistantId = assistantId ?: chatSettingRepository.getChatSettings().dataOrNull?.assistantId()
    val brandId = chatSettingRepository.getChatSettings().dataOrNull?.brandId()

    // Title is the first message or provided title, limited to 256 characters
    var messageTitle = title ?: messages.first()
    // For a 300-character first message, the title keeps characters 0 through 255.
    if (messageTitle.length > 256) {
        messageTitle = messageTitle.substring(0, 256)
    }

    // Create conversation
    val conversationResult = conversationRepository.createConversation(
        messageTitle,
        finalAssistantId,
        brandId,
        attributes
    )
    
    // Check if conversation was created successfully
    val conversationData = when (conversationResult) {
        is KusResult.Success -> conversationResult.data
        else -> {
            // The cause of the failure is discarded and replaced with a generic exception. No
            // subscription is made and no message is sent.
            return KusResult.Error(
                KusApplicationException("Error while creating conversation")
            )
        }
    }

    // Send all messages
    val sentMessages = mutableListOf<KusChatMessage>()

    // Configure chat broadcasting
    run {
        // Read the customer id from the raw conversation JSON
        val adapter = moshi.adapter(KusObjectBaseModel::class.java)
        // The customer id sits at `data.relationships.customer.data.id` in the parsed conversation
        // JSON.
        val objectBase = adapter.fromJson(conversationData.rawJson ?: "")
        val customerId = objectBase?.data?.relationships?.customer?.data?.id

        // If the id is missing or blank, customer tracking and every subscription are skipped, but
        // the messages are still sent.
        if (!customerId.isNullOrBlank()) {
            // Set customer ID
            trackingTokenRepository.setCustomerId(customerId)
            // Attempt to initialize chat broadcasting data
            pubnubService.checkOrSubscribe()

            // Check whether it should subscribe to typing indicators
            val chatSettings = chatSettingRepository.getChatSettings()
            // Only an explicit true enables typing; missing settings count as false.
            val shouldSubscribeToTyping = chatSettings.dataOrNull?.showTypingIndicatorCustomerWeb == true

            if (shouldSubscribeToTyping) {
                // The first channel whose type matches `SHARED_CONVERSATION` is used. If there is
                // none, or its name is null, no channel is joined.
                val sharedChannel = conversationData.channelInfo.data.channels.find { channel ->
                    channel.type == KusChannelType.SHARED_CONVERSATION.value
                }
                // Attempt to join the shared channel
                sharedChannel?.name?.let { channelName ->
                    pubnubService.subscribeChannel(channelName)
                }
            }
        }
    }

    // Each send completes before the next starts, in list order. The same action, attachments and
    // deflection data go with every message.
    messages.forEachIndexed { index, messageBody ->
        val conversationId = conversationData.id
        val deflection = lastDeflectionData
        // Only index 0 carries `initialAgentMessages`. For ["hi", "help"], "hi" includes them and
        // "help" does not.
        val messageResult = if (index == 0) {
            // For the first message
            sendMessageWithAttachments(
                body = messageBody,
                messageAction = messageAction,
                attachments = attachments,
                conversationId = conversationId,
                isFirstMessage = true,
                lastDeflectionData = deflection,
                initialAgentMessages = initialAgentMessages, // Include initial messages with the first message
                assistantId = assistantId
            )
        } else {
            // For subsequent messages
            sendMessageWithAttachments(
                body = messageBody,
                messageAction = messageAction,
                attachments = attachments,
                conversationId = conversationId,
                isFirstMessage = true,
                lastDeflectionData = deflection,
                assistantId = assistantId
            )
        }

        // Because failures are skipped, the returned list can be shorter than `messages`, or
        // empty, while the overall result is still `Success`.
        when (messageResult) {
            is KusResult.Success -> sentMessages.add(messageResult.data)
            else -> { /* Continue with other messages */ }
        }
    }

    // Listeners hear about the conversation only after all sends, even when every send failed.
    listenerManager.chatProviderConversationCreated(conversationData)

    return KusResult.Success(Pair(conversationData, sentMessages))
}
