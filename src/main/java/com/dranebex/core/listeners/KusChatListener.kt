/*
 * Callback interface for chat events; each method defaults to doing nothing, so implementations
 * override only the events they care about. KusListenerManager implements it too and forwards the
 * events it overrides to each registered listener.
 */
package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser

/** Chat events of the SDK; every method has an empty default, so a listener overrides only what it needs. */
interface KusChatListener {
    fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) {}
    /**
     * Typing events come from realtime "typing" signals, and the user is null when the signal
     * carries none.
     */
    fun onAgentIsTyping(conversationId: String, typing: KusTypingIndicator) {}
    /**
     * When sent by the realtime service, count is the number of agent messages after the last read
     * receipt, within the channel's newest 25 messages.
     */
    fun onUnreadCountChange(conversationId: String, count: Int) {}
    /**
     * Sent for realtime "user-added" events; the user is an empty KusUser when the event's user
     * JSON parses to null.
     */
    fun onAgentJoined(conversationId: String, user: KusUser) {}
    fun onConversationCreated(conversation: KusConversation) {}
    fun onConversationEnded(conversation: KusConversation) {}
    fun onConversationDeleted(conversation: KusConversation) {}
    fun onConversationUnended(conversation: KusConversation) {}
    fun onAssistantEnded(conversation: KusConversation) {}
    fun onConversationMerged(first: KusConversation, second: KusConversation) {}
    fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) {}
    fun onConversationLastMessageAtChanged(conversationId: String, timestamp: Long) {}
    fun onCustomerDeleted() {}
    fun onCustomerMerged(customerId: String) {}
    fun onPreviewChanged(conversationId: String, preview: KusConversationPreview) {}
}
