/*
 * Builds the telephony info log entry. It asks the DataManager for a fixed list of telephony
 * identifiers in one call, turns the result into JSON with SnapshotBuilder, and wraps that JSON as
 * the only element of a JsonArray. The SingleDatumProvider constructor registers it under the
 * telephony info log identifier. The list reaches well beyond the six identifiers
 * TelephonyCoreDataProvider declares, adding cell tower, subscriber and capability fields.
 */
package com.belnevio.sse.datacollection.core

import com.belnevio.sse.datacollection.providers.DataManager
import com.belnevio.sse.datacollection.providers.DataIdentifiers
import com.belnevio.sse.datacollection.providers.SingleDatumProvider
import com.belnevio.sse.datacollection.snapshots.SnapshotBuilder
import kotlinx.serialization.json.JsonArray

class TelephonyInfoLogsProvider(
    private val dataManager: DataManager
): SingleDatumProvider<JsonArray>(DataIdentifiers.LogIDs.TELEPHONY_INFO_LOGS) {

    override suspend fun provide(): JsonArray? {
        // The list is rebuilt on each call. Its order is the order passed to getData.
        val dataIds = listOf(
            DataIdentifiers.TELEPHONY_MOBILE_COUNTRY_CODE,
            DataIdentifiers.TELEPHONY_ISO_COUNTRY_CODE,
            DataIdentifiers.TELEPHONY_MOBILE_NETWORK_CODE,
            DataIdentifiers.TELEPHONY_PHONE_TYPE,
            DataIdentifiers.TELEPHONY_SIM_STATE,
            DataIdentifiers.TELEPHONY_NETWORK_NAME,
            DataIdentifiers.TELEPHONY_CELL_TOWER_ID,
            DataIdentifiers.TELEPHONY_LOCAL_AREA_CODE,
            DataIdentifiers.TELEPHONY_CELL_TOWER_LATITUDE,
            DataIdentifiers.TELEPHONY_CELL_TOWER_LONGITUDE,
            DataIdentifiers.TELEPHONY_SUBSCRIBER_ID,
            DataIdentifiers.TELEPHONY_NETWORK_TYPE,
            DataIdentifiers.TELEPHONY_GROUP_IDENTIFIER_LEVEL1,
            DataIdentifiers.TELEPHONY_MMS_USER_AGENT_PROFILE,
            DataIdentifiers.TELEPHONY_MMS_USER_AGENT,
            DataIdentifiers.TELEPHONY_NETWORK_COUNTRY_ISO,
            DataIdentifiers.TELEPHONY_PHONE_COUNT,
            DataIdentifiers.TELEPHONY_HAS_ICC_CARD,
            DataIdentifiers.TELEPHONY_HEARING_AID_COMPATIBLE,
            DataIdentifiers.TELEPHONY_IS_NETWORK_ROAMING,
            DataIdentifiers.TELEPHONY_IS_SMS_CAPABLE,
            DataIdentifiers.TELEPHONY_IS_TTY_MODE_SUPPORTED,
            DataIdentifiers.TELEPHONY_IS_VOICE_CAPABLE,
            DataIdentifiers.TELEPHONY_IS_WORLD_PHONE
        )
        return dataManager.getData(dataIds).let {
            // ProvideJsonObj is passed to formJson here, where JsonObjNullOnFailure would be the
            // other handler of the same shape.
            val obj = SnapshotBuilder(it).formJson(ProvideJsonObj)
            // The array always holds exactly this one element, so callers expecting a list of log
            // entries get a list of one.
            JsonArray(listOf(obj))
        }
    }
}
