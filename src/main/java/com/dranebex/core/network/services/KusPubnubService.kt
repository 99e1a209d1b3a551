/*
 * Runs the realtime side of chat on PubNub. initAndSubscribe asks the API for the identity's
 * realtime settings, replaces any earlier client and subscribes to the "all" channel group; after
 * that, Listener turns incoming messages and signals into KusListenerManager events through
 * onEvent. The client, its settings and the connection status are shared mutable state, read from
 * PubNub callback threads and IO coroutines, and most operations throw or return Error until a
 * client exists. History reads fetch the newest 25 messages of a channel with their message
 * actions, and unread counts, receipts and chat history all come from that window. Suspending
 * operations run on Dispatchers.IO, and most wrap failures in KusResult through io.
 */
package com.dranebex.core.network.services

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.listeners.KusListenerManager
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.api.KusRealtimeConfig
import com.dranebex.core.providers.CheckPubNubResultCompletion
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.utils.log.KusLog
import com.google.gson.JsonElement
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.history.PNFetchMessageItem
import com.pubnub.api.models.consumer.message_actions.PNMessageAction
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The realtime side of chat over PubNub. Each conversation has a channel (prefix + id) for its messages and events,
 * and a shared channel (that name + "-shared") for typing signals. The customer's channels are in two channel groups,
 * all and active; the client subscribes to "all". Receipts are message actions: "receipt" with "delivered" or "read".
 */
class KusPubnubService internal constructor(
    private val api: KusClientChatApi,
    private val moshi: Moshi,
    private val listenerManager: KusListenerManager,
) : KusPubnubApi {
    /**
     * Set by KusServiceLocator after construction, since the repository itself takes this service;
     * a message event that arrives before that fails inside onEvent and is only logged.
     */
    internal lateinit var chatMessageRepository: KusChatMessageRepository

    /**
     * Volatile because PubNub callbacks and IO coroutines read these fields from other threads.
     */
    @Volatile private var pubnub: PubNub? = null
    @Volatile private var config: KusRealtimeConfig? = null
    @Volatile private var connectionStatus = PubNubConnectionStatus.Disconnected
    @Volatile private var deviceToken: String? = null
    /**
     * SupervisorJob keeps one failed event coroutine from cancelling the scope and the events
     * after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun client(): PubNub = pubnub ?: throw KusApplicationException("Realtime is not initialised")

    private fun prefix(): String = config?.channelPrefix ?: throw KusApplicationException("Realtime is not initialised")

    override fun isInitialised(): Boolean = pubnub != null

    /**
     * config is left in place, so the channel-name helpers keep using the old prefix until the
     * next initAndSubscribe.
     */
    override fun resetPubnub() {
        pubnub?.let {
            it.unsubscribeAll()
            it.forceDestroy()
        }
        pubnub = null
        connectionStatus = PubNubConnectionStatus.Disconnected
    }

    override fun getConnectionStatus(): PubNubConnectionStatus = connectionStatus

    /**
     * Disconnects are also recorded through PersistedDisconnectStatusManager; other statuses only
     * update the field.
     */
    override fun updateConnectionStatus(status: PubNubConnectionStatus) {
        connectionStatus = status
        if (status == PubNubConnectionStatus.Disconnected) PersistedDisconnectStatusManager.addNetworkDisconnectStatus(status)
    }

    /**
     * Example: prefix "p." and user id "u1" publish to "p.u1-presence". Runs synchronously on the
     * caller's thread and throws when realtime is not initialised.
     */
    override fun sendPresenceActivity(presence: KusPresenceEvent) {
        client().publish().channel(prefix() + client().configuration.userId.value + "-presence")
            .message(mapOf("type" to "presence", "activity" to presence.activity)).sync()
    }

    /**
     * Registers FCM pushes for every channel in the "all" group; a failed group lookup registers
     * an empty list. The token is kept only after the call succeeds, for later deregistration.
     */
    override suspend fun registerDeviceToken(deviceToken: String): KusResult<Boolean> = io {
        client().addPushNotificationsOnChannels().pushType(PNPushType.FCM).deviceId(deviceToken)
            .channels(fetchAllChannelList().dataOrNull.orEmpty()).sync()
        this.deviceToken = deviceToken
        true
    }

    override suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean> = io {
        // Without a registered token there is nothing to remove, so the result is Success(false).
        val token = deviceToken ?: return@io false
        client().removeAllPushNotificationsFromDeviceWithPushToken().pushType(PNPushType.FCM).deviceId(token).sync()
        deviceToken = null
        true
    }

    /** A fresh client on the identity's realtime settings, subscribed to its "all" group; true once connected. */
    override suspend fun initAndSubscribe(): Boolean = withContext(Dispatchers.IO) {
        // Order matters here. The old client is torn down first, and the listener is attached
        // before subscribing so no status is missed. pubnub is set before subscribe because
        // Listener drops events from any client that is not the current one.
        resetPubnub()
        val realtime = api.realtime()
        val connected = CompletableDeferred<Boolean>()
        val client = PubNub(
            PNConfiguration(UserId(realtime.userId)).setSubscribeKey(realtime.subscribeKey).setPublishKey(realtime.publishKey)
                .setOrigin(realtime.origin).setSecure(realtime.secure),
        )
        client.addListener(Listener(client, connected))
        config = realtime
        pubnub = client
        client.subscribe().channelGroups(listOf(realtime.groupAll)).execute()
        // Returns false when the first decisive status is a disconnect or when none arrives within
        // 10 seconds; the subscription stays in place either way.
        withTimeoutOrNull(CONNECT_TIMEOUT_MS) { connected.await() } ?: false
    }

    /**
     * maximumPerChannel caps the window at HISTORY_SIZE, and a channel missing from the answer
     * yields an empty list.
     */
    private fun history(channelName: String, start: Long? = null): List<PNFetchMessageItem> =
        client().fetchMessages().channels(listOf(channelName)).includeMessageActions(true).maximumPerChannel(HISTORY_SIZE)
            .start(start).sync()!!.channels[channelName].orEmpty()

    /**
     * Message actions are keyed by type, then by value: this checks for a "receipt" action with
     * the given value.
     */
    private fun PNFetchMessageItem.hasReceipt(value: String) = actions?.get(RECEIPT)?.containsKey(value) == true

    /**
     * An agent message is a JSON object whose data.direction is "out".
     */
    private fun PNFetchMessageItem.isAgentMessage() = message.isJsonObject &&
        message.asJsonObject.getAsJsonObject("data")?.get("direction")?.asString == "out"

    /**
     * Only payloads typed "message" become messages; typing, satisfaction and other payloads give
     * null.
     */
    private fun PNFetchMessageItem.toMessage(channelName: String): KusChatMessage? =
        if (message.isJsonObject && message.asJsonObject.get("type")?.asString == "message") {
            api.parseMessage(message.toString()).also {
                it.pubnubTimetoken = timetoken
                it.conversationId = channelIdFromChannelName(channelName)
            }
        } else {
            null
        }

    /** The timetoken of the newest message with a read receipt, 0 when none. */
    private fun lastRead(messages: List<PNFetchMessageItem>): Long = messages.lastOrNull { it.hasReceipt(READ) }?.timetoken ?: 0L

    /** The timetoken of the newest message with a read receipt, 0 when none, per channel. */
    override suspend fun getLastReadTimestamp(channelNames: List<String>): Map<String, Long> = withContext(Dispatchers.IO) {
        // Makes one history fetch per channel, run one after another.
        channelNames.associateWith { channel -> lastRead(history(channel)) }
    }

    /**
     * Errors, including realtime not being initialised, come back as Error instead of being
     * thrown.
     */
    private fun channelGroup(group: String): KusResult<List<String>> = kusResult {
        client().listChannelsForChannelGroup().channelGroup(group).sync()!!.channels
    }

    /**
     * Without settings or a client, the lookup returns Error.
     */
    override suspend fun fetchAllChannelList() = withContext(Dispatchers.IO) { channelGroup(config?.groupAll.orEmpty()) }

    override suspend fun fetchActiveChannelList() = withContext(Dispatchers.IO) { channelGroup(config?.groupActive.orEmpty()) }

    /** Agent messages after the last read receipt, per conversation id. */
    override suspend fun fetchUnreadCountMap(): Map<String, Int> = withContext(Dispatchers.IO) {
        // Example: agent messages at 10 (read), 20 and 40, plus a customer message at 30, give
        // lastRead 10 and a count of 2. When the group lookup fails the map is empty, and only the
        // newest 25 messages are counted.
        fetchAllChannelList().dataOrNull.orEmpty().associate { channel ->
            val messages = history(channel)
            val lastRead = lastRead(messages)
            channelIdFromChannelName(channel) to messages.count { it.timetoken > lastRead && it.isAgentMessage() }
        }
    }

    /** The agent messages of a channel that carry no delivered receipt, with the first one's timetoken. */
    override suspend fun fetchMessagesWithoutDeliveryAction(channelName: String): Pair<String, List<KusChatMessage>> =
        withContext(Dispatchers.IO) {
            // Agent messages only; the first timetoken is "0" when all of them are delivered.
            val undelivered = history(channelName).filter { it.isAgentMessage() && !it.hasReceipt(DELIVERED) }
            Pair(undelivered.firstOrNull()?.timetoken?.toString() ?: "0", undelivered.mapNotNull { it.toMessage(channelName) })
        }

    private fun addReceipt(messageTimeToken: Long, channelName: String, value: String) {
        client().addMessageAction().channel(channelName)
            .messageAction(PNMessageAction().setType(RECEIPT).setValue(value).setMessageTimetoken(messageTimeToken)).sync()
    }

    /**
     * Adds a "receipt"/"delivered" action to the message; failures throw to the caller.
     */
    override suspend fun markAsDelivered(messageTimeToken: Long, channelName: String) = withContext(Dispatchers.IO) {
        addReceipt(messageTimeToken, channelName, DELIVERED)
    }

    /** A read receipt on the newest message of the channel. */
    override suspend fun storeReadReceipt(channelName: String): KusResult<Boolean> = io {
        // The newest message of any kind and sender gets the read receipt; an empty channel gives
        // Success(false).
        val newest = history(channelName).lastOrNull() ?: return@io false
        addReceipt(newest.timetoken, channelName, READ)
        true
    }

    override suspend fun sendTypingStatus(typingStatus: KusTypingStatus, channelName: String): KusResult<Boolean> = io {
        // Typing goes out as a PubNub signal carrying the status's wire value.
        client().signal().channel(channelName).message(mapOf("type" to "typing", "status" to typingStatus.value)).sync()
        true
    }

    /**
     * Example: with prefix "p.", both "p.c1" and "p.c1-shared" give "c1"; without settings, only
     * the suffix is removed.
     */
    override fun channelIdFromChannelName(channelName: String): String =
        channelName.removePrefix(config?.channelPrefix.orEmpty()).removeSuffix(SHARED_SUFFIX)

    /**
     * Example: prefix "p." and id "c1" give "p.c1", or "p.c1-shared" when shared.
     */
    fun channelNameFromChannelId(conversationId: String, shared: Boolean = false): String =
        prefix() + conversationId + if (shared) SHARED_SUFFIX else ""

    /**
     * Publishes the rating with its id as a "satisfaction" payload, which toMessage and onEvent
     * both skip.
     */
    override suspend fun addSatisfactionRating(satisfaction: KusSatisfaction, channelName: String) {
        withContext(Dispatchers.IO) {
            client().publish().channel(channelName)
                .message(mapOf("type" to "satisfaction", "id" to satisfaction.id, "rating" to satisfaction.rating)).sync()
        }
    }

    /** The channel's messages, oldest first, before startTimeToken when given. */
    override suspend fun getChatHistory(channelName: String, startTimeToken: Long?): KusResult<List<Any>> = io {
        // startTimeToken pages backwards; non-message payloads are dropped, so a page can hold
        // fewer than 25 entries.
        history(channelName, startTimeToken).mapNotNull { it.toMessage(channelName) }
    }

    /** A conversation id stands for its shared (typing) channel. */
    private fun channelToJoin(name: String) = if (name.startsWith(prefix())) name else channelNameFromChannelId(name, shared = true)

    /**
     * Example: "c1" subscribes to "p.c1-shared", while "p.c1" is joined as given.
     */
    override fun subscribeChannel(name: String) {
        client().subscribe().channels(listOf(channelToJoin(name))).execute()
    }

    override fun unsubscribeChannel(name: String) {
        client().unsubscribe().channels(listOf(channelToJoin(name))).execute()
    }

    /** Connected, subscribed to the "all" group, and that group answers. */
    override suspend fun verifySubscriptionsActive(): Result<Boolean> = withContext(Dispatchers.IO) {
        // Thrown exceptions come back as a failed Result; with no client the result is
        // success(false).
        runCatching {
            val client = pubnub ?: return@runCatching false
            connectionStatus == PubNubConnectionStatus.Connected &&
                client.subscribedChannelGroups.contains(config?.groupAll) &&
                channelGroup(config!!.groupAll) is KusResult.Success
        }
    }

    override suspend fun checkOrSubscribe() {
        // Rebuilds the client whenever it is missing or not connected, including while a first
        // connection is still pending.
        if (!isInitialised() || connectionStatus != PubNubConnectionStatus.Connected) initAndSubscribe()
    }

    override suspend fun checkAndReconnectIfNeeded(
        completion: ((Result<Unit>) -> Unit)?,
        successDelay: Long?,
        errorRetryDelay: Long?,
    ) = PubNubUtilities.checkAndReconnectIfNeeded(this, completion)

    suspend fun checkAndReconnectIfNeededWithInternalCompletion(
        resultCompletion: ((KusResult<Unit>) -> Unit)?,
        internalCompletion: ((ReconnectionCheckResult) -> Unit)?,
        successDelay: Long?,
        errorRetryDelay: Long?,
    ) = PubNubUtilities.checkAndReconnectIfNeeded(this, CheckPubNubResultCompletion(resultCompletion), internalCompletion)

    /**
     * Runs on IO and logs failures before returning them as Error, unlike kusResult, which does
     * not log.
     */
    private suspend fun <T> io(block: suspend () -> T): KusResult<T> = withContext(Dispatchers.IO) {
        try {
            KusResult.Success(block())
        } catch (e: Exception) {
            KusLog.kusLogError("Realtime call failed", e)
            KusResult.Error(e)
        }
    }

    /** Events of one client; a replaced client's late events are dropped. */
    private inner class Listener(
        private val client: PubNub,
        private val connected: CompletableDeferred<Boolean>,
    ) : SubscribeCallback() {
        override fun status(pubnub: PubNub, status: PNStatus) {
            // Events from a replaced client are ignored by identity comparison, so a destroyed
            // client cannot change the current status.
            if (client !== this@KusPubnubService.pubnub) return
            when (status.category) {
                PNStatusCategory.PNConnectedCategory, PNStatusCategory.PNReconnectedCategory -> {
                    updateConnectionStatus(PubNubConnectionStatus.Connected)
                    // Only the first complete counts, so later statuses just update
                    // connectionStatus without affecting initAndSubscribe.
                    connected.complete(true)
                }
                PNStatusCategory.PNUnexpectedDisconnectCategory, PNStatusCategory.PNTimeoutCategory,
                PNStatusCategory.PNBadRequestCategory, PNStatusCategory.PNUnknownCategory -> {
                    updateConnectionStatus(PubNubConnectionStatus.Disconnected)
                    connected.complete(false)
                }
                else -> {}
            }
        }

        override fun message(pubnub: PubNub, message: PNMessageResult) {
            // Handling is launched on the service scope, which keeps the network work in onEvent
            // off PubNub's callback thread.
            if (client === this@KusPubnubService.pubnub) scope.launch { onEvent(message.channel, message.message, message.timetoken) }
        }

        override fun signal(pubnub: PubNub, signal: PNSignalResult) {
            if (client === this@KusPubnubService.pubnub) scope.launch { onEvent(signal.channel, signal.message, signal.timetoken) }
        }

        /**
         * Presence, object, message-action and file events are not handled.
         */
        override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {}
        override fun uuid(pubnub: PubNub, result: PNUUIDMetadataResult) {}
        override fun channel(pubnub: PubNub, result: PNChannelMetadataResult) {}
        override fun membership(pubnub: PubNub, result: PNMembershipResult) {}
        override fun messageAction(pubnub: PubNub, result: PNMessageActionResult) {}
        override fun file(pubnub: PubNub, result: PNFileEventResult) {}
    }

    /** A message (delivered receipt for an agent's, then the unread count), agent joined, conversation ended, typing. */
    private suspend fun onEvent(channel: String, payload: JsonElement, timetoken: Long) {
        try {
            val event = payload.asJsonObject
            // Shared-channel signals and conversation-channel messages map to the same
            // conversation id.
            val conversationId = channelIdFromChannelName(channel)
            // Payload types other than the four below, and typing signals with an unknown status,
            // are ignored.
            when (event.get("type")?.asString) {
                "message" -> {
                    val message = api.parseMessage(payload.toString()).also { it.pubnubTimetoken = timetoken }
                    val fromAgent = message.direction == KusChatMessageDirection.OUT
                    // An agent message gets its delivered receipt before listeners hear of it. If
                    // transformMessage yields no data, listeners are not told and the unread count
                    // is not recomputed.
                    if (fromAgent) markAsDelivered(timetoken, channel)
                    val transformed = chatMessageRepository.transformMessage(conversationId, message).dataOrNull ?: return
                    listenerManager.onChatMessageReceived(conversationId, transformed)
                    // Recomputes the counts for every channel in the "all" group, then reports
                    // this conversation's count, or 0 when it is absent.
                    if (fromAgent) listenerManager.onUnreadCountChange(conversationId, fetchUnreadCountMap()[conversationId] ?: 0)
                }
                "user-added" -> listenerManager.onAgentJoined(
                    conversationId,
                    moshi.adapter(KusUser::class.java).fromJson(event.get("user").toString()) ?: KusUser(),
                )
                "conversation-ended" -> listenerManager.onConversationEnded(KusConversation(id = conversationId, ended = true))
                "typing" -> KusTypingStatus.fromValue(event.get("status")?.asString)?.let { status ->
                    val user = event.get("user")?.let { moshi.adapter(KusUser::class.java).fromJson(it.toString()) }
                    listenerManager.onAgentIsTyping(conversationId, KusTypingIndicator(status, user))
                }
            }
        } catch (e: Exception) {
            // Non-object payloads, parse errors and API failures all end here and are only logged.
            KusLog.kusLogError("Realtime event on $channel could not be handled", e)
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000L
        /**
         * The window of every history read: unread counts, receipts and history pages only see the
         * newest 25 messages per fetch.
         */
        const val HISTORY_SIZE = 25
        const val RECEIPT = "receipt"
        const val DELIVERED = "delivered"
        const val READ = "read"
        const val SHARED_SUFFIX = "-shared"
    }
}
