/*
 * Implements the chat provider as a thin layer over the settings, conversation, message, user,
 * assistant and automation repositories and the PubNub service, so most public calls hand straight
 * to one of them. init must run before real-time use: it checks availability, picks the active
 * assistant from assistant rules, subscribes to PubNub, then loads unread counts and active
 * conversation ids. State is held in the repositories and in the DranebexCore options, not in this
 * class. logIn re-runs init after a successful login, and logOut clears the in-memory repositories
 * and resets PubNub. A reconnection check first marks new agent messages delivered and replays
 * them to the listener manager, then asks the PubNub service to reconnect if needed.
 */
package com.dranebex.core.providers

import androidx.lifecycle.LiveData
import com.dranebex.core.DranebexCore
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.listeners.KusListenerManager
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
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.network.services.KusPubnubService
import com.dranebex.core.network.services.ReconnectionCheckResult
import com.dranebex.core.repository.KusAiAgentInfo
import com.dranebex.core.repository.KusAutomationMetadataRepository
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.KusCurrentUserRepository
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.repository.chat.KusAssistantRepository
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.repository.chat.KusUserRepository
import com.dranebex.core.utils.ChatAssistantRulesEngine
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The constructor injects every collaborator. ioDispatcher defaults to Dispatchers.IO and is the
 * context for createConversation, for the PubNub reconnection check and for recoveryScope.
 */
class KusChatProviderImpl constructor(
    internal val moshi: Moshi,
    internal val chatSettingRepository: KusChatSettingRepository,
    internal val trackingTokenRepository: KusTrackingTokenRepository,
    internal val conversationRepository: KusConversationRepository,
    private val chatMessagesRepository: KusChatMessageRepository,
    private val userRepository: KusUserRepository,
    private val currentUserRepository: KusCurrentUserRepository,
    internal val pubnubService: KusPubnubApi,
    internal val listenerManager: KusListenerManager,
    private val assistantRepository: KusAssistantRepository,
    private val chatAssistantRulesEngine: ChatAssistantRulesEngine,
    private val automationMetadataRepository: KusAutomationMetadataRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : KusChatProvider {
    private val recoveryScope = CoroutineScope(SupervisorJob() + ioDispatcher)

    override fun addChatListener(listener: KusChatListener) {
        listenerManager.addChatListener(listener)
    }

    override fun removeChatListener(listener: KusChatListener) {
        listenerManager.removeChatListener(listener)
    }

    override fun removeAllListeners() {
        listenerManager.clear()
    }

    override suspend fun isChatAvailable(): KusResult<KusChatAvailability> {
        return chatSettingRepository.isChatAvailable()
    }

    override suspend fun getChatSettings(): KusResult<KusChatSetting> {
        return chatSettingRepository.getChatSettings()
    }

    override suspend fun overrideBusinessSchedule(scheduleId: String?): KusResult<KusSchedule?> {
        return chatSettingRepository.fetchBusinessSchedule(scheduleId)
    }

    override suspend fun overrideAssistant(
        assistantId: String
    ): KusResult<KusAssistant> {
        return assistantRepository.fetchAssistant(assistantId = assistantId, null)
    }

    override suspend fun changeActiveAssistant(
        activeAssistant: KusActiveAssistant
    ): KusResult<KusAssistant>? {
        // OrgDefault with a null id returns null without fetching or clearing. None and AiAgent
        // clear the cached assistant and also return null, so a null result alone does not tell
        // callers which case ran.
        return when (activeAssistant) {
            is KusActiveAssistant.OrgDefault -> {
                activeAssistant.id?.let { assistantId ->
                    assistantRepository.fetchAssistant(assistantId = assistantId, null)
                }
            }

            is KusActiveAssistant.WithId -> {
                assistantRepository.fetchAssistant(assistantId = activeAssistant.id, null)
            }

            is KusActiveAssistant.None -> {
                assistantRepository.clear()
                null
            }

            is KusActiveAssistant.AiAgent -> {
                assistantRepository.clear()
                null
            }
        }
    }

    override suspend fun overrideBrand(brandId: String): KusResult<KusChatSetting> {
        // Uses fetchChatSettings rather than getChatSettings. The settings result is returned
        // unchanged in every case, including an error.
        val chatSettings = chatSettingRepository.fetchChatSettings()
        chatSettings.dataOrNull?.let { settings ->
            val assistantId = settings.assistantId() ?: return chatSettings
            assistantRepository.fetchAssistant(assistantId = assistantId, null)
        }
        return chatSettings
    }

    override suspend fun init(): KusResult<Boolean> {
        val chatAvailabilityResult = isChatAvailable()
        // Any Error, or a Success of KUS_DISABLED, stops init before PubNub is touched. Every
        // other availability value goes on.
        if (chatAvailabilityResult is KusResult.Error || 
            (chatAvailabilityResult is KusResult.Success && 
             chatAvailabilityResult.data == KusChatAvailability.KUS_DISABLED)) {
            KusLog.kusLogError("Chat is not available")
            return KusResult.Error(KusApplicationException("Chat is not available"))
        }
        
        // Runs before PubNub subscribes, so the rule-based assistant and any DranebexCore option
        // update are in place first. Its returned value is not kept.
        configureActiveAssistant()
        var brandId = chatSettingRepository.getChatSettings().dataOrNull?.brandId()
        // No brand filter when settings are missing or history of all brands is shown
        if (chatSettingRepository.getChatSettings().dataOrNull?.showAllBrandsConversationHistory() != false) {
            brandId = null
        }

        // Subscribes before the unread count and active conversation ids are fetched. Both fetch
        // results are not checked, so init reports Success(true) even if they fail.
        pubnubService.initAndSubscribe()
        fetchUnreadCount()
        fetchActiveConversationIds(brandId)
        return KusResult.Success(true)
    }

    /**
     * Picks the active assistant in this order. No settings gives None. Settings without rules
     * give the DranebexCore option if set, otherwise the org default. A matching rule with an AI
     * automation id gives AiAgent. A matching rule naming a pending assistant gives WithId.
     * Anything else falls back to the option or org default.
     */
    private suspend fun configureActiveAssistant(): KusActiveAssistant {
        val chatSettings = getChatSettings().dataOrNull ?: return KusActiveAssistant.None
        val assistantRules = chatSettings.assistantRules ?: return DranebexCore.dranebexOptions?.chatActiveAssistant
            ?: KusActiveAssistant.OrgDefault(chatSettings.activeAssistant)
        val trackingToken = trackingTokenRepository.getToken()
        // Rules are matched against the customer only when a tracking token exists and is
        // verified. Otherwise the rules engine gets a null customer.
        val currentCustomer = if (trackingToken == null || !trackingToken.verified) null else currentUserRepository.getCurrentCustomer()?.dataOrNull
        val matchingRule = chatAssistantRulesEngine.getFirstMatchingAssistantRule(currentCustomer, assistantRules)

        // An AI automation id takes priority over any pending assistant named in the same rule.
        // The core options are updated and the automation id is stored before the initial AI
        // message is requested.
        if (matchingRule?.hasAiAutomationId == true) {
            val aiAgent = KusActiveAssistant.AiAgent
            DranebexCore.getInstance().updateCoreOptions(aiAgent)
            automationMetadataRepository.setAiAutomationId(matchingRule.aiAutomationId)
            automationMetadataRepository.getAiAgentInitialMessage()
            KusLog.kusLogInfo("Active assistant is set to AI agent.")
            return aiAgent
        } else {
            // Only the first action of the matching rule is read. Further actions are ignored.
            val matchedAssistantId =
                matchingRule?.actions?.firstOrNull()?.input?.pendingAssistant?.assistant
            val matchedOptionalStartDialog =
                matchingRule?.actions?.firstOrNull()?.input?.pendingAssistant?.startDialog
            if (matchedAssistantId != null) {
                val activeAssistant = KusActiveAssistant.WithId(matchedAssistantId)
                DranebexCore.getInstance().updateCoreOptions(
                    activeAssistant
                )
                KusLog.kusLogInfo("Active assistant is set to $matchedAssistantId, from matching assistant rule with id ${matchingRule?.id}.")
                // The start dialog, which may be null, is passed along so the assistant fetch can
                // use the dialog named by the rule.
                assistantRepository.fetchAssistant(assistantId = matchedAssistantId, matchedOptionalStartDialog)
                return activeAssistant
            } else {
                return DranebexCore.dranebexOptions?.chatActiveAssistant
                    ?: KusActiveAssistant.OrgDefault(chatSettings.activeAssistant)
            }
        }
    }

    override fun sendPresenceActivity(presence: KusPresenceEvent) {
        pubnubService.sendPresenceActivity(presence)
    }

    override suspend fun checkPubNubConnectionAndReconnectIfNeeded(function: ((KusResult<Unit>) -> Unit)?) {
        // The whole check runs on ioDispatcher. The caller's callback is therefore invoked from
        // whatever thread the PubNub service completes on.
        withContext(ioDispatcher) {
            KusLog.kusLogDebug("[PubNubRecovery] checkPubNubConnectionAndReconnectIfNeeded called")
            
            // Delivery recovery runs before the reconnection attempt. Any exception is logged and
            // swallowed, so a failure there never prevents the reconnect check.
            try {
                markNewAgentMessagesDelivered(isFromRecovery = true)
            } catch (e: Exception) {
                KusLog.kusLogError("[PubNubRecovery] Error during pre-reconnection recovery", e)
            }
            
            // Wraps the nullable callback so the services always get a non-null function. A null
            // caller callback becomes a no-op.
            val resultCompletion: (KusResult<Unit>) -> Unit = { result -> function?.invoke(result) }
            // The internal reconnection result is accepted and discarded. Only the KusResult<Unit>
            // reaches the caller.
            val internalCompletion: (ReconnectionCheckResult) -> Unit = { }
            
            // Only the concrete service offers the internal completion callback
            (pubnubService as? KusPubnubService)?.let { realService ->
                realService.checkAndReconnectIfNeededWithInternalCompletion(
                    resultCompletion,
                    internalCompletion,
                    null,
                    null
                )
            } ?: run {
                // Any other KusPubnubApi gets the same result callback wrapped in
                // CheckPubNubResultCompletion.
                pubnubService.checkAndReconnectIfNeeded(CheckPubNubResultCompletion(resultCompletion))
            }
        }
    }
    
    /**
     * The repository marks new agent messages delivered and returns them grouped by conversation
     * id. Listeners are notified only when this runs from recovery and the map is non-empty.
     */
    private suspend fun markNewAgentMessagesDelivered(isFromRecovery: Boolean = false) {
        
        val messagesByConversation = chatMessagesRepository.markNewAgentMessagesDelivered(isFromRecovery)
        
        if (isFromRecovery && messagesByConversation.isNotEmpty()) {
            KusLog.kusLogDebug("[PubNubRecovery] Starting listener notification for ${messagesByConversation.size} conversation(s) with recovered messages")
            // Each raw message is transformed first and flagged isFromRecovery. It is then passed
            // to onChatMessageReceived only when listenerManager itself implements
            // KusChatListener; otherwise no notification is made.
            messagesByConversation.forEach { (conversationId, messages) ->
                messages.forEachIndexed { index, rawMessage ->
                    val messageResult = chatMessagesRepository.transformMessage(conversationId, rawMessage)
                    when (messageResult) {
                        is KusResult.Success -> {
                            val deliveredMessage = messageResult.data
                            
                            deliveredMessage.isFromRecovery = true
                            
                            (listenerManager as? KusChatListener)?.onChatMessageReceived(
                                conversationId,
                                deliveredMessage
                            )
                            
                            // Successful messages are spaced by 100 ms within one conversation,
                            // with no pause after the last one. For example, three messages give
                            // two pauses, 200 ms in total. A failed transform is logged and adds
                            // no pause.
                            if (index < messages.size - 1) {
                                delay(100)
                            }
                        }
                        else -> {
                            KusLog.kusLogError(
                                "[PubNubRecovery] Failed to transform message for messageId: ${rawMessage.id}, conversationId: $conversationId"
                            )
                        }
                    }
                }
            }
        }
    }


    override suspend fun createConversation(
        title: String?,
        messages: List<String>?,
        attachments: List<KusUploadAttachment>?,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?,
        attributes: Map<String, Any>?,
        initialAgentMessages: List<String>?,
        assistantId: String?
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>> = withContext(ioDispatcher) {
        // Switches to ioDispatcher, then delegates to createConversationAndSend. That call takes
        // the same values in a different order, so each argument must stay in its position.
        createConversationAndSend(
            messages,
            assistantId,
            title,
            attributes,
            messageAction,
            attachments,
            lastDeflectionData,
            initialAgentMessages
        )
    }

    override suspend fun fetchConversations(
        page: Int,
        pageSize: Int
    ): KusResult<List<KusConversation>> {
        // The brand filter here always comes from settings. Unlike init,
        // showAllBrandsConversationHistory is not consulted, and missing settings give a null
        // brandId.
        val brandId = chatSettingRepository.getChatSettings().dataOrNull?.brandId()
        return conversationRepository.fetchConversations(page, pageSize, brandId)
    }

    override suspend fun endConversation(conversationId: String): KusResult<KusConversation> {
        return conversationRepository.endConversation(conversationId)
    }

    override suspend fun getConversation(conversationId: String): KusResult<KusConversation> {
        return conversationRepository.getConversation(conversationId)
    }

    override suspend fun fetchConversation(conversationId: String): KusResult<KusConversation> {
        return conversationRepository.fetchConversation(conversationId)
    }

    /**
     * Only conversationId is passed on. Marking read works per session through markSessionAsRead.
     */
    override suspend fun markRead(
        conversationId: String,
        messageIds: List<String>?,
        satisfactionId: String?
    ) {
        markSessionAsRead(conversationId)
    }

    override suspend fun markSessionAsRead(conversationId: String) {
        // After the repository marks the session read, listeners are told that this conversation's
        // unread count is now 0.
        conversationRepository.markSessionAsRead(conversationId)
        listenerManager.chatProviderUnreadCountChange(
            conversationId,
            0
        )
    }

    private suspend fun fetchUnreadCount(): KusResult<Map<String, Int>> {
        return conversationRepository.fetchUnreadCount()
    }

    override fun observeUnreadCount(): LiveData<Int> {
        return conversationRepository.observeUnreadCount()
    }

    private suspend fun fetchActiveConversationIds(brandId: String?) {
        conversationRepository.fetchActiveConversationIds(brandId)
    }

    override fun observeActiveConversationIds(): LiveData<Set<String>> {
        return conversationRepository.observeActiveConversationIds()
    }

    override suspend fun describeConversation(
        conversationId: String,
        customAttributes: Map<String, Any>?
    ): KusResult<Boolean> {

        val result = conversationRepository.describeConversation(
            conversationId,
            customAttributes
        )
        // Any non-success result, whatever its cause, becomes the same fixed error. The
        // repository's own error is not passed on.
        return if (result is KusResult.Success) {
            KusResult.Success(true)
        } else {
            KusResult.Error(KusApplicationException(
                "Error while calling describe. Please check the custom attributes are present in Dranebex Conversation Klass"
            ))
        }
    }

    override suspend fun submitSatisfactionForm(
        conversationSatisfactionId: String,
        response: KusSatisfactionNetworkPostBody,
        conversationId: String
    ): KusResult<KusSatisfaction> {
        val result = conversationRepository.submitSatisfactionForm(
            conversationSatisfactionId,
            response,
            conversationId
        )
        // Listeners are notified only on success. The result is returned to the caller unchanged
        // either way.
        if (result is KusResult.Success) {
            listenerManager.chatProviderSatisfactionSubmitted(
                result.dataOrNull?.conversationId ?: "",
                result.data
            )
        }
        return result
    }

    override suspend fun fetchChatMessages(
        conversationId: String,
        page: Int,
        pageSize: Int,
        startTimeToken: Long?
    ): KusResult<List<Any>> {
        return chatMessagesRepository.fetchChatMessages(
            conversationId,
            page,
            pageSize,
            startTimeToken
        )
    }

    override suspend fun getChatMessagesBeforeTimestamp(
        conversationId: String,
        timeStamp: Long?,
        pageSize: Int
    ): KusResult<List<Any>> {
        return chatMessagesRepository.fetchChatMessagesBeforeTimestamp(
            conversationId,
            timeStamp,
            pageSize
        )
    }

    override suspend fun getHistoricChatMessages(
        conversationId: String,
        page: Int,
        pageSize: Int
    ): KusResult<List<Any>> {
        return chatMessagesRepository.fetchHistoricChatMessages(
            conversationId,
            page,
            pageSize
        )
    }

    override suspend fun sendMessageWithAttachments(
        body: String?,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
        isFirstMessage: Boolean,
        lastDeflectionData: KusKbLastDeflectionData?,
        initialAgentMessages: List<String>?,
        assistantId: String?
    ): KusResult<KusChatMessage> {
        // A failed lookup leaves conversation.dataOrNull null, which sends the message through the
        // regular path below.
        val conversation = conversationRepository.getConversation(conversationId)
        
        // An explicit assistantId wins. Otherwise the id comes from chat settings, and it is null
        // when settings are missing.
        val effectiveAssistantId = assistantId ?: chatSettingRepository.getChatSettings().dataOrNull?.assistantId()
        
        // Upload happens only for a non-empty list. A failed upload gives a null attachmentList,
        // and the message is still sent without attachments.
        val attachmentList = if (!attachments.isNullOrEmpty()) {
            chatMessagesRepository.uploadAttachments(attachments).dataOrNull
        } else {
            null
        }
        
        // The assistant path needs both an effective assistant id and a conversation that reports
        // isInAssistantMode. For example, a known assistant id with a conversation not in
        // assistant mode still takes the regular path.
        return if (effectiveAssistantId != null && conversation.dataOrNull?.isInAssistantMode == true) {
            assistantRepository.postAssistantMessage(
                messageBody = body ?: "",
                messageAction = messageAction,
                conversationId = conversationId,
                assistantId = effectiveAssistantId,
                firstMessage = isFirstMessage,
                lastDeflectionData = lastDeflectionData,
                attachments = attachmentList
            )
        } else {
            val action = messageAction?.value
            chatMessagesRepository.sendMessageWithAttachment(
                body,
                action,
                lastDeflectionData,
                attachmentList,
                conversationId,
                initialAgentMessages
            )
        }
    }

    override suspend fun sendArticlesClicked(
        conversationId: String,
        articleDeflection: KusKbLastDeflectionData?
    ): KusResult<Boolean> {
        // Only the articles are carried over into a fresh KusKbLastDeflectionData. A null
        // deflection or null articles returns Success(false) without a network call.
        val articles = articleDeflection?.articles

        return if (articles != null) {
            assistantRepository.putAssistantKbDeflections(
                conversationId,
                KusKbLastDeflectionData(articles)
            )
        } else {
            KusResult.Success(false)
        }
    }

    override suspend fun sendTypingStatus(
        conversationId: String,
        typingStatus: KusTypingStatus
    ): KusResult<Boolean> {
        // Typing status is sent only when showTypingIndicatorWeb is true. Missing settings, a
        // false value or a null value all return the same error.
        chatSettingRepository.getChatSettings().dataOrNull?.let { chatSettings ->
            if (chatSettings.showTypingIndicatorWeb == true) {
                return chatMessagesRepository.sendTypingStatus(conversationId, typingStatus)
            }
            return KusResult.Error(KusApplicationException("showTypingIndicatorWeb setting is disabled for this org"))
        }
        return KusResult.Error(KusApplicationException("showTypingIndicatorWeb setting is disabled for this org"))
    }

    override suspend fun subscribeToTypingStatus(sharedChannel: String): KusResult<Boolean> {
        // Both subscribe and unsubscribe return Success(true) as soon as the service call returns.
        // They report no subscription failure.
        pubnubService.subscribeChannel(sharedChannel)
        return KusResult.Success(true)
    }

    override suspend fun unsubscribeFromTypingStatus(sharedChannel: String): KusResult<Boolean> {
        pubnubService.unsubscribeChannel(sharedChannel)
        return KusResult.Success(true)
    }

    override suspend fun getInitialMessages(assistantId: String?): KusResult<List<KusChatMessage>> {
        // An explicit id wins over the settings id. With neither available, the call returns an
        // error before any assistant lookup.
        val effectiveAssistantId = assistantId 
            ?: chatSettingRepository.getChatSettings().dataOrNull?.assistantId()
            ?: return KusResult.Error(KusApplicationException("Assistant id not present"))

        val assistantResponse = assistantRepository.getAssistant(effectiveAssistantId).dataOrNull
        
        return if (assistantResponse != null) {
            // A blank public name falls back to the internal name. For example, publicName "  "
            // with name "Helper" shows "Helper".
            val publicName = assistantResponse.publicName?.takeIf { it.isNotBlank() } ?: assistantResponse.name
            val user = KusUser(
                name = publicName,
                avatarURL = assistantResponse.avatarUrl
            )

            // Sets the sender on the assistant's own message objects in place, then returns that
            // same list.
            for (message in assistantResponse.messages) {
                message.sentByUser = user
            }
            KusResult.Success(assistantResponse.messages)
        } else {
            KusResult.Error(KusApplicationException("Error in getting assistant initial messages"))
        }
    }

    override suspend fun logIn(jwtToken: String): KusResult<KusIdentifiedCustomer> {
        val loginResult = userRepository.login(jwtToken = jwtToken)
        // The previous customer id is read before the token is updated, so the comparison below is
        // against the identity from before this login.
        val previousCustomerId = trackingTokenRepository.getCustomerId()
        if (loginResult is KusResult.Success) {
            loginResult.data.token?.let {
                trackingTokenRepository.updateTokenWithCustomer(loginResult.data)
            }
            // The merged event fires only when the logged-in customer id differs from the stored
            // one. For example, stored "a" and login "b" notifies chatProviderCustomerMerged("b"),
            // while "a" again notifies nothing.
            loginResult.data.customerId?.let {
                if (it != previousCustomerId) {
                    trackingTokenRepository.updateTokenWithCustomer(loginResult.data)
                    listenerManager.chatProviderCustomerMerged(it)
                }
            }
            // After a successful login, init runs again so the assistant rules, PubNub
            // subscription and conversation data reflect the identified customer. Its result does
            // not change what logIn returns.
            init()
        }
        return loginResult
    }

    override suspend fun describeCustomer(describeAttributes: KusCustomerDescribeAttributes): KusResult<Boolean> {
        // Logs a deprecation notice for each of emails, phones and socials that is non-null. The
        // attributes are still sent unchanged afterwards.
        listOf(
            describeAttributes.emails to "emails",
            describeAttributes.phones to "phones",
            describeAttributes.socials to "socials"
        ).forEach { (fields, key) ->
            if (fields != null) {
                KusLog.kusLogInfo("Using deprecated field: $key, use shared${key} instead")
            }
        }
        return userRepository.describeCustomer(describeAttributes)
    }

    override fun logOut() {
        // Clears only in-memory state. The chat settings and automation metadata repositories are
        // left as they are, and PubNub is reset between the conversation and assistant clears.
        KusLog.kusLogDebug("Clearing all in memory data only")
        trackingTokenRepository.clear()
        conversationRepository.clear()
        chatMessagesRepository.clear()
        userRepository.clear()
        pubnubService.resetPubnub()
        assistantRepository.clear()
    }

    override suspend fun getTimeTokenMap(channelNames: List<String>): Map<String, Long> {
        // Returns the service's last-read time token for each requested channel name.
        return pubnubService.getLastReadTimestamp(channelNames)
    }

    override suspend fun getAiAgentInitialMessage(): KusResult<String?> {
        return automationMetadataRepository.getAiAgentInitialMessage()
    }

    override suspend fun getAiAgentInfo(): KusResult<KusAiAgentInfo> {
        return automationMetadataRepository.getAiAgentInfo()
    }
}
