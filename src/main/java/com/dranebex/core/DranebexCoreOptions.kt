package com.dranebex.core

import com.dranebex.core.models.chat.KusActiveAssistant
import com.dranebex.core.utils.log.KusLogLevel

/**
 * Settings of the SDK. apiBaseUrl, when set, replaces https://{org}.api.{hostDomain} for the chat API (the realtime
 * origin comes from that API), for example to reach a server on this machine.
 */
data class DranebexCoreOptions(
    val hostDomain: String?,
    val logLevel: KusLogLevel?,
    val chatActiveAssistant: KusActiveAssistant? = null,
    val chatSettingId: String? = null,
    val businessScheduleId: String? = null,
    val apiBaseUrl: String? = null,
) {
    fun copyWith(
        chatActiveAssistant: KusActiveAssistant? = this.chatActiveAssistant,
        chatSettingId: String? = this.chatSettingId,
        businessScheduleId: String? = this.businessScheduleId,
    ) = copy(chatActiveAssistant = chatActiveAssistant, chatSettingId = chatSettingId, businessScheduleId = businessScheduleId)

    class Builder(private val hostDomain: String, private val logLevel: KusLogLevel) {
        private var apiBaseUrl: String? = null

        fun apiBaseUrl(url: String?) = apply { apiBaseUrl = url }

        fun build() = DranebexCoreOptions(hostDomain, logLevel, apiBaseUrl = apiBaseUrl)
    }
}
