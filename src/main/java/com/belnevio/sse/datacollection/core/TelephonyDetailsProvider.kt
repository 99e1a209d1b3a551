/*
 * Answers DataManager requests for telephony ids by reading TelephonyManager live on each provide
 * call, with nothing cached. It advertises nineteen ids but returns values for only twelve. The
 * cell tower id, area code, tower latitude and longitude, subscriber id, network type and group
 * identifier level 1 always come back null. TELEPHONE_NUMBERS always comes back as an empty list.
 */
package com.belnevio.sse.datacollection.core

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager
import com.belnevio.sse.datacollection.providers.DataIdentifier
import com.belnevio.sse.datacollection.providers.DataIdentifiers
import com.belnevio.sse.datacollection.providers.DataProvider

/**
 * The telephony data that TelephonyCoreDataProvider does not serve, read from TelephonyManager
 * where no permission is needed; the rest (cell tower, subscriber, numbers) is not collected.
 */
internal class TelephonyDetailsProvider(appContext: Context) : DataProvider {
    /**
     * as? gives null when the device has no telephony service, instead of throwing.
     */
    private val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    override fun getDataProvided(): List<DataIdentifier<*>> = listOf(
        DataIdentifiers.TELEPHONY_CELL_TOWER_ID, DataIdentifiers.TELEPHONY_LOCAL_AREA_CODE,
        DataIdentifiers.TELEPHONY_CELL_TOWER_LATITUDE, DataIdentifiers.TELEPHONY_CELL_TOWER_LONGITUDE,
        DataIdentifiers.TELEPHONY_SUBSCRIBER_ID, DataIdentifiers.TELEPHONY_NETWORK_TYPE,
        DataIdentifiers.TELEPHONY_GROUP_IDENTIFIER_LEVEL1, DataIdentifiers.TELEPHONY_MMS_USER_AGENT_PROFILE,
        DataIdentifiers.TELEPHONY_MMS_USER_AGENT, DataIdentifiers.TELEPHONY_NETWORK_COUNTRY_ISO,
        DataIdentifiers.TELEPHONY_PHONE_COUNT, DataIdentifiers.TELEPHONY_HAS_ICC_CARD,
        DataIdentifiers.TELEPHONY_HEARING_AID_COMPATIBLE, DataIdentifiers.TELEPHONY_IS_NETWORK_ROAMING,
        DataIdentifiers.TELEPHONY_IS_SMS_CAPABLE, DataIdentifiers.TELEPHONY_IS_TTY_MODE_SUPPORTED,
        DataIdentifiers.TELEPHONY_IS_VOICE_CAPABLE, DataIdentifiers.TELEPHONY_IS_WORLD_PHONE,
        DataIdentifiers.TELEPHONE_NUMBERS
    )

    /**
     * Nothing is cached, so there is nothing to clear.
     */
    override suspend fun invalidate() {}

    /**
     * Silences lint for the permission and deprecated calls. None of the calls made below are
     * checked against granted permissions here.
     */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override suspend fun provide(id: DataIdentifier<*>): Any? {
        // Without a TelephonyManager the numbers id still yields an empty list, so consumers
        // always get a list for it. Every other id yields null.
        val tm = tm ?: return if (id == DataIdentifiers.TELEPHONE_NUMBERS) emptyList<String>() else null
        return when (id) {
            DataIdentifiers.TELEPHONY_MMS_USER_AGENT_PROFILE -> tm.mmsUAProfUrl
            DataIdentifiers.TELEPHONY_MMS_USER_AGENT -> tm.mmsUserAgent
            DataIdentifiers.TELEPHONY_NETWORK_COUNTRY_ISO -> tm.networkCountryIso
            DataIdentifiers.TELEPHONY_PHONE_COUNT -> tm.phoneCount
            DataIdentifiers.TELEPHONY_HAS_ICC_CARD -> tm.hasIccCard()
            DataIdentifiers.TELEPHONY_HEARING_AID_COMPATIBLE -> tm.isHearingAidCompatibilitySupported
            DataIdentifiers.TELEPHONY_IS_NETWORK_ROAMING -> tm.isNetworkRoaming
            DataIdentifiers.TELEPHONY_IS_SMS_CAPABLE -> tm.isSmsCapable
            DataIdentifiers.TELEPHONY_IS_TTY_MODE_SUPPORTED -> tm.isTtyModeSupported
            DataIdentifiers.TELEPHONY_IS_VOICE_CAPABLE -> tm.isVoiceCapable
            DataIdentifiers.TELEPHONY_IS_WORLD_PHONE -> tm.isWorldPhone
            // Numbers are never read, and the answer is always an empty list.
            DataIdentifiers.TELEPHONE_NUMBERS -> emptyList<String>()
            else -> null
        }
    }
}
