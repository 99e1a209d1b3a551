package com.dranebex.core.network.services

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.pubnub.api.PubNubException

interface KusPubnubApi {

    fun isInitialised(): Boolean

    fun resetPubnub()

    fun getConnectionStatus(): PubNubConnectionStatus

    fun updateConnectionStatus(status: PubNubConnectionStatus)

    /**
     * Sends the given [presence] to the Presence Channel.
     * @param presence The [KusPresenceEvent] to be sent to the Presence Channel for the current identity.
     */
    @Throws(PubNubException::class)
    fun sendPresenceActivity(presence: KusPresenceEvent)

    /**
     * Registers a deviceToken against the current identity in the org.
     * @param deviceToken the string token of the device on which the app is running
     * @return [KusResult.Success] if success, [KusResult.Error] if failure.
     */
    suspend fun registerDeviceToken(deviceToken: String): KusResult<Boolean>

    /**
     * Deregisters this device from push notifications.
     * @return [KusResult.Success] if success, [KusResult.Error] if failure.
     */
    suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean>
    suspend fun initAndSubscribe(): Boolean
    suspend fun getLastReadTimestamp(channelNames: List<String>): Map<String, Long>
    suspend fun fetchAllChannelList(): KusResult<List<String>>
    suspend fun fetchActiveChannelList(): KusResult<List<String>>
    suspend fun fetchUnreadCountMap(): Map<String, Int>
    suspend fun fetchMessagesWithoutDeliveryAction(channelName: String): Pair<String, List<KusChatMessage>>
    suspend fun markAsDelivered(messageTimeToken: Long, channelName: String)
    suspend fun storeReadReceipt(channelName: String): KusResult<Boolean>
    suspend fun sendTypingStatus(typingStatus: KusTypingStatus, channelName: String): KusResult<Boolean>
    fun channelIdFromChannelName(channelName: String): String
    suspend fun addSatisfactionRating(satisfaction: KusSatisfaction, channelName: String)
    /**
     * startTimeToken defaults to null, so it may be omitted. Entries are typed Any, so callers
     * must check each element's type.
     */
    suspend fun getChatHistory(channelName: String, startTimeToken: Long? = null): KusResult<List<Any>>
    /**
     * Not suspending, and may throw PubNubException, which callers must handle directly.
     */
    @Throws(PubNubException::class)
    fun subscribeChannel(name: String)
    @Throws(PubNubException::class)
    fun unsubscribeChannel(name: String)
    /**
     * Returns the standard Kotlin Result, not the KusResult used elsewhere in this interface, so a
     * failure arrives as its held exception.
     */
    suspend fun verifySubscriptionsActive(): Result<Boolean>
    suspend fun checkOrSubscribe()
    /**
     * All three parameters default to null, so callers may omit any of them. The completion
     * receives a Kotlin Result rather than a KusResult.
     */
    suspend fun checkAndReconnectIfNeeded(
        completion: ((Result<Unit>) -> Unit)? = null,
        successDelay: Long? = null,
        errorRetryDelay: Long? = null
    )
}
