package com.dranebex.core.providers

import com.dranebex.core.models.KusResult
import com.dranebex.core.network.services.KusPubnubApi

/** Knowledge-base features; this app uses none. */
interface KusKbProvider

/** Polling settings; this app uses none. */
interface KusPollerConfigProvider

/** Push notifications for the customer's conversations, registered on the realtime channels. */
class KusPushRegistrationProvider internal constructor(private val pubnubService: KusPubnubApi) {
    suspend fun registerDeviceToken(token: String): KusResult<Boolean> = try {
        pubnubService.checkOrSubscribe()
        pubnubService.registerDeviceToken(token)
    } catch (e: Exception) {
        KusResult.Error(e)
    }
}
