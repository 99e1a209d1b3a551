/*
 * Caches the last chat settings fetched for the brand in the core options and derives chat
 * availability from them. isChatAvailable chains getChatSettings and fetchBusinessSchedule, and
 * both read the same cached settings. Disabled settings win, and the business schedule then
 * decides between offline and online.
 */
package com.dranebex.core.repository

import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.network.api.KusClientChatApi

/** Chat settings of the brand in the core options (cached), and availability from them and the business schedule. */
class KusChatSettingRepository(private val api: KusClientChatApi) {
    /**
     * Volatile, so a value written on one thread is seen by readers on others. There is no lock,
     * so two concurrent misses may both fetch.
     */
    @Volatile
    private var settings: KusChatSetting? = null

    /**
     * Returns the cached settings when present; otherwise it fetches, which also fills the cache.
     * A failed fetch leaves the cache null, so the next call tries again.
     */
    suspend fun getChatSettings(): KusResult<KusChatSetting> = settings?.let { KusResult.Success(it) } ?: fetchChatSettings()

    suspend fun fetchChatSettings(): KusResult<KusChatSetting> = kusResult {
        api.settings(DranebexCore.dranebexOptions?.chatSettingId).also { settings = it }
    }

    /** No schedule id (given or in the settings) means no schedule: Success(null). */
    suspend fun fetchBusinessSchedule(scheduleId: String? = null): KusResult<KusSchedule?> = kusResult {
        // Precedence: the explicit argument, then the core options' schedule id, then the
        // settings' scheduleId. A failed settings lookup gives null here rather than an error.
        val id = scheduleId ?: DranebexCore.dranebexOptions?.businessScheduleId ?: getChatSettings().dataOrNull?.scheduleId
        id?.let { api.schedule(it) }
    }

    suspend fun isChatAvailable(): KusResult<KusChatAvailability> {
        val chatSettings = when (val result = getChatSettings()) {
            is KusResult.Success -> result.data
            is KusResult.Error -> return result
            KusResult.Loading -> return KusResult.Loading
        }
        if (!chatSettings.enabled) return KusResult.Success(KusChatAvailability.KUS_DISABLED)
        // A schedule that is open or absent (null data) counts as online; only isOpen() == false
        // gives offline.
        return when (val schedule = fetchBusinessSchedule()) {
            is KusResult.Success -> KusResult.Success(
                if (schedule.data?.isOpen() == false) KusChatAvailability.KUS_OFFLINE else KusChatAvailability.KUS_ONLINE,
            )
            is KusResult.Error -> schedule
            KusResult.Loading -> KusResult.Loading
        }
    }
}
