/*
 * Acts as the single KusChatListener the SDK reports to, and forwards each overridden event to
 * every registered listener. Dispatch goes through each, which isolates listener failures by
 * logging them and moving on. Events the class does not override keep the interface's empty
 * defaults. The chatProvider-prefixed methods are named entry points that route into the same
 * forwarding.
 */
package com.dranebex.core.listeners

import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.utils.log.KusLog
import java.util.concurrent.CopyOnWriteArraySet

/** Fans every event out to the registered listeners; one listener throwing does not stop the others. */
class KusListenerManager : KusChatListener {
    /**
     * Copy-on-write, so dispatch iterates a snapshot. A listener may add or remove listeners
     * during a callback without breaking the loop, and adding an equal listener twice keeps only
     * one.
     */
    private val listeners = CopyOnWriteArraySet<KusChatListener>()

    fun addChatListener(listener: KusChatListener) {
        listeners.add(listener)
    }

    fun removeChatListener(listener: KusChatListener) {
        listeners.remove(listener)
    }

    fun clear() {
        listeners.clear()
    }

    /**
     * Only Exception is caught, so Errors still propagate. After a failure, the remaining
     * listeners are still called in the order they were added.
     */
    private fun each(block: KusChatListener.() -> Unit) = listeners.forEach {
        try {
            it.block()
        } catch (e: Exception) {
            KusLog.kusLogError("Chat listener failed", e)
        }
    }

    fun chatProviderUnreadCountChange(conversationId: String, count: Int) = onUnreadCountChange(conversationId, count)

    fun chatProviderSatisfactionSubmitted(conversationId: String, satisfaction: KusSatisfaction) =
        onSatisfactionEventReceived(conversationId, satisfaction)

    fun chatProviderCustomerMerged(customerId: String) = onCustomerMerged(customerId)

    fun chatProviderConversationCreated(conversation: KusConversation) = onConversationCreated(conversation)

    override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) =
        each { onChatMessageReceived(conversationId, chatMessage) }

    override fun onAgentIsTyping(conversationId: String, typing: KusTypingIndicator) = each { onAgentIsTyping(conversationId, typing) }

    override fun onUnreadCountChange(conversationId: String, count: Int) = each { onUnreadCountChange(conversationId, count) }

    override fun onAgentJoined(conversationId: String, user: KusUser) = each { onAgentJoined(conversationId, user) }

    override fun onConversationCreated(conversation: KusConversation) = each { onConversationCreated(conversation) }

    override fun onConversationEnded(conversation: KusConversation) = each { onConversationEnded(conversation) }

    override fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) =
        each { onSatisfactionEventReceived(conversationId, satisfaction) }

    override fun onCustomerMerged(customerId: String) = each { onCustomerMerged(customerId) }
}
