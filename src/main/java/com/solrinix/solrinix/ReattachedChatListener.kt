/*
 * Receives chat events from the Dranebex core SDK through KusChatListener and relays some of them
 * to the listeners held in DranebexBridge.listeners, logging through FS.log_d along the way.
 * Messages, unread counts, agent joins and conversation creation and ending are passed on under
 * the same conversation id. Typing events are sorted by status into agent started or stopped
 * calls. All other events are dropped. The listener collection is shared bridge state that is read
 * again on every event, so a listener added or removed by the bridge affects the next event.
 */
package com.solrinix.solrinix

import com.fullstory.FS
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUser

/**
 * Forwards Dranebex chat events to every listener registered in [DranebexBridge.listeners].
 * A listener that throws does not stop delivery to the others.
 */
internal class ReattachedChatListener : KusChatListener {
    override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) {
        FS.log_d("DranebexBridge", "onChatMessageReceived: conversationId=$conversationId, broadcasting to ${DranebexBridge.listeners.size} listener(s)")
        // Each listener gets its own try block, so one that throws is skipped and the loop goes on
        // to the rest.
        DranebexBridge.listeners.forEach { listener ->
            try {
                listener.onChatMessageReceived(conversationId, chatMessage)
            } catch (e: Throwable) {
                // Listener failures are ignored
            }
        }
    }

    /**
     * Only agent-side statuses reach listeners, so a change to this mapping changes which typing
     * indicators the app shows.
     */
    override fun onAgentIsTyping(conversationId: String, typing: KusTypingIndicator) {
        // typing.user may be null, and then listeners get a null display name for both the started
        // and the stopped call.
        val displayName = typing.user?.displayName
        FS.log_d("DranebexBridge", "onAgentIsTyping: conversationId=$conversationId, status=${typing.status}, displayName=$displayName")
        when (typing.status) {
            // Human-agent and AI-assistant starts both map to onAgentTyping with the same
            // arguments, so listeners cannot tell them apart.
            KusTypingStatus.USER_TYPING_STARTED, KusTypingStatus.USER_AI_ASSISTANT_TYPING_STARTED -> {
                FS.log_d("DranebexBridge", "onAgentIsTyping: TYPING STARTED - broadcasting to ${DranebexBridge.listeners.size} listener(s)")
                DranebexBridge.listeners.forEach { listener ->
                    try {
                        listener.onAgentTyping(conversationId, displayName)
                    } catch (e: Throwable) {
                        // Listener failures are ignored
                    }
                }
            }
            // USER_TYPING_ENDED is the only status that produces onAgentStoppedTyping.
            KusTypingStatus.USER_TYPING_ENDED -> {
                FS.log_d("DranebexBridge", "onAgentIsTyping: TYPING ENDED - broadcasting to ${DranebexBridge.listeners.size} listener(s)")
                DranebexBridge.listeners.forEach { listener ->
                    try {
                        listener.onAgentStoppedTyping(conversationId, displayName)
                    } catch (e: Throwable) {
                        // Listener failures are ignored
                    }
                }
            }
            // A status not listed here falls to the else branch, which only logs a warning and
            // makes no listener call.
            KusTypingStatus.CUST_TYPING_STARTED, KusTypingStatus.CUST_TYPING_ENDED -> {
                // Customer typing events - we don't need to handle these for agent typing indicators
                FS.log_d("DranebexBridge", "onAgentIsTyping: Ignoring customer typing event: ${typing.status}")
            }
            else -> {
                // Ignore any other typing status values
                FS.log_w("DranebexBridge", "onAgentIsTyping: Unknown or unhandled typing status: ${typing.status}")
            }
        }
    }

    /**
     * This relay writes no log line, and the count is passed on unchanged.
     */
    override fun onUnreadCountChange(conversationId: String, count: Int) {
        DranebexBridge.listeners.forEach { listener ->
            try {
                listener.onUnreadCountChanged(conversationId, count)
            } catch (e: Throwable) {
                // Listener failures are ignored
            }
        }
    }

    override fun onAgentJoined(conversationId: String, user: KusUser) {
        FS.log_d("DranebexBridge", "onAgentJoined: conversationId=$conversationId, broadcasting to ${DranebexBridge.listeners.size} listener(s)")
        // Each user field is read inside runCatching, so a getter that throws becomes null instead
        // of aborting delivery; listeners must accept a null name or id.
        val displayName = runCatching { user.displayName }.getOrNull()
        val userId = runCatching { user.id }.getOrNull()
        DranebexBridge.listeners.forEach { listener ->
            try {
                listener.onAgentJoined(conversationId, displayName, userId)
            } catch (e: Throwable) {
                // Listener failures are ignored
            }
        }
    }

    override fun onConversationCreated(conversation: KusConversation) {
        // Only the id is forwarded; the rest of the KusConversation never reaches listeners.
        val conversationId = conversation.id
        FS.log_d("DranebexBridge", "onConversationCreated: conversationId=$conversationId, broadcasting to ${DranebexBridge.listeners.size} listener(s)")
        DranebexBridge.listeners.forEach { listener ->
            try {
                listener.onConversationCreated(conversationId)
            } catch (e: Throwable) {
                // Listener failures are ignored
            }
        }
    }

    override fun onConversationEnded(conversation: KusConversation) {
        val conversationId = conversation.id
        FS.log_d("DranebexBridge", "onConversationEnded: conversationId=$conversationId, broadcasting to ${DranebexBridge.listeners.size} listener(s)")
        DranebexBridge.listeners.forEach { listener ->
            try {
                listener.onConversationEnded(conversationId)
            } catch (e: Throwable) {
                // Listener failures are ignored
            }
        }
    }

    // Other required methods with empty implementations
    override fun onAssistantEnded(conversation: KusConversation) {}
    /**
     * These callbacks reach no bridge listener. To surface one, add a forwarding loop with a
     * per-listener try block like the ones above.
     */
    override fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) {}
    override fun onConversationDeleted(conversation: KusConversation) {}
    override fun onConversationLastMessageAtChanged(conversationId: String, timestamp: Long) {}
    override fun onConversationMerged(first: KusConversation, second: KusConversation) {}
    override fun onConversationUnended(conversation: KusConversation) {}
    override fun onCustomerDeleted() {}
    override fun onCustomerMerged(customerId: String) {}
    override fun onPreviewChanged(conversationId: String, preview: KusConversationPreview) {}
}
