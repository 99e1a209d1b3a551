package com.belnevio.sse.datacollection.providers

import android.location.Location
import com.belnevio.MalwareLog
import com.belnevio.sse.datacollection.snapshots.models.AccelerometerModel
import com.belnevio.sse.datacollection.snapshots.models.DisplayInfo
import com.belnevio.sse.models.AccelerometerData
import kotlinx.serialization.json.JsonArray
import kotlin.reflect.typeOf

/**
 * This object contains all the identifiers used for the driving of data collection,data
 * collection configuration,and to access collected data.
 */
 object DataIdentifiers {
     /**
      * Keep this declared above every identifier property. The object's initializers run in
      * textual order and each datumId call appends here, so a list declared later would still be
      * null when the first identifier is built.
      */
     private val _allIDs: ArrayList<DataIdentifier<*>> = arrayListOf()
     /**
      * This is the same list instance as _allIDs, typed read-only. Identifiers registered after
      * this line, including those in LogIDs, appear here in registration order.
      */
     val allIds: List<DataIdentifier<*>> = _allIDs

     /**
      * Inline with a reified T so that typeOf records the full type, including type arguments and
      * nullability, for example List<DisplayInfo> or Location?. Every call appends to the shared
      * registry, so a call outside a property initializer adds another entry.
      */
     private inline fun <reified T> datumId(name: String): DataIdentifier<T> {
         return DataIdentifier<T>(name, typeOf<T>()).also { _allIDs.add(it) }
     }

     /**
      * This is a linear scan that returns the first identifier whose name matches exactly, or null
      * when none does. If two identifiers shared a name, the earlier-registered one would win.
      */
     internal fun findByName(name: String): DataIdentifier<*>? {
         return allIds.firstOrNull { it.name == name }
     }

    /**
     * Accelerometer-related datum
     */
    val ACCELEROMETER_SNAPSHOT: DataIdentifier<AccelerometerModel> = datumId<AccelerometerModel>("accelerometer_snapshot")

    /**
     * Accelerometer-related datum
     */
    val ACCELEROMETER_GYRO_DATA: DataIdentifier<AccelerometerData> = datumId<AccelerometerData>("accelerometer_gyro_data")

     /**
     * Battery-related datum
     */
    val BATTERY_HEALTH: DataIdentifier<String> = datumId<String>("battery_health")
    /**
     * Battery-related datum
     */
    val BATTERY_LEVEL = datumId<Int>("battery_level")
    /**
     * Battery-related datum
     */
    val BATTERY_PLUGGED: DataIdentifier<String> = datumId<String>("battery_plugged")
    /**
     * Battery-related datum
     */
    val BATTERY_PRESENT: DataIdentifier<Boolean> = datumId<Boolean>("battery_present")
    /**
     * Battery-related datum
     */
    val BATTERY_SCALE: DataIdentifier<Int> = datumId<Int>("battery_scale")
    /**
     * Battery-related datum
     */
    val BATTERY_STATUS: DataIdentifier<String> = datumId<String>("battery_status")
    /**
     * Battery-related datum
     */
    val BATTERY_TECHNOLOGY: DataIdentifier<String?> = datumId<String?>("battery_technology")

    /**
     * Battery-related datum
     */
    val BATTERY_TEMPERATURE: DataIdentifier<Int> = datumId<Int>("battery_temperature")
    /**
     * Battery-related datum
     */
    val BATTERY_VOLTAGE: DataIdentifier<Int> = datumId<Int>("battery_voltage")

    /**
     * A List of [DisplayInfo] of the device's displays.
     */
    val DISPLAY_INFO: DataIdentifier<List<DisplayInfo>> = datumId<List<DisplayInfo>>("display_info")

    /**
     * Whether the Frida runtime is found executing on the device.
     */
    val FRIDA_DETECTED: DataIdentifier<Boolean> = datumId<Boolean>("frida_detected")

    /**
     * Location-related datum
     */
    val LOCATION_LAST_KNOWN_GPS: DataIdentifier<Location?> = datumId<Location?>("location_last_known_gps")

    /**
     * Location-related datum
     */
    val LOCATION_LAST_KNOWN_NETWORK: DataIdentifier<Location?> = datumId<Location?>("location_last_known_network")

    /**
     * Location-related datum
     */
    val LOCATION_POLLED_GPS = datumId<Location?>("location_polled_gps")

    /**
     * Location-related datum
     */
    val LOCATION_POLLED_NETWORK: DataIdentifier<Location?> = datumId<Location?>("location_polled_network")

    /**
     * Malware-related datum
     */
    val MALWARE_REPORT: DataIdentifier<MalwareLog> = datumId<MalwareLog>("malware_report")

    /**
     * Malware-related datum
     */
    val MALWARE_SIGFILE_VERSION: DataIdentifier<String> = datumId<String>("malware_sigfile_version")

    /**
     * Telephony-related datum
     */
    val TELEPHONE_NUMBERS: DataIdentifier<List<String>> = datumId<List<String>>("telephone_numbers")

    /**
     * The cellular's tower CID.
     */
    val TELEPHONY_CELL_TOWER_ID: DataIdentifier<Int?> = datumId<Int?>("cell_tower_id")

    /**
     * Location area code
     */
    val TELEPHONY_LOCAL_AREA_CODE: DataIdentifier<Int?> = datumId<Int?>("local_area_code")

    /**
     * The mobile country code (MCC).
     */
    val TELEPHONY_MOBILE_COUNTRY_CODE: DataIdentifier<String?> = datumId<String?>("mobile_country_code")

    /**
     * The ISO country code.
     */
    val TELEPHONY_ISO_COUNTRY_CODE = datumId<String?>("iso_country_code")

    /**
     * The mobile network code (MNC).
     */
    val TELEPHONY_MOBILE_NETWORK_CODE = datumId<String?>("mobile_network_code")

    /**
     * The cellular's tower LON.
     */
    val TELEPHONY_CELL_TOWER_LONGITUDE: DataIdentifier<Int?> = datumId<Int?>("cell_tower_longitude")

    /**
     * The cellular's tower LAT.
     */
    val TELEPHONY_CELL_TOWER_LATITUDE = datumId<Int?>("cell_tower_latitude")

    /**
     * The current subscriber ID or null if not available.
     */
    val TELEPHONY_SUBSCRIBER_ID: DataIdentifier<String?> = datumId<String?>("subscriber_id")

    /**
     * The current network type.
     */
    val TELEPHONY_NETWORK_TYPE: DataIdentifier<String?> = datumId<String?>("network_type")

    /**
     * The current phone technology type.
     */
    val TELEPHONY_PHONE_TYPE = datumId<String?>("phone_type")

    /**
     * A data string containing the state of the SIM card on the device
     */
    val TELEPHONY_SIM_STATE: DataIdentifier<String?> = datumId<String?>("sim_state")

    /**
     * The name of the device's network operator.
     */
    val TELEPHONY_NETWORK_NAME: DataIdentifier<String?> = datumId<String?>("network_name")

    /**
     * Returns the Group Identifier Level1 for a GSM Phone.
     */
    val TELEPHONY_GROUP_IDENTIFIER_LEVEL1 = datumId<String?>("group_identifier_level1")

    /**
     * The MMS user agent profile URL for mobile equipment in the phone
     */
    val TELEPHONY_MMS_USER_AGENT_PROFILE = datumId<String?>("mms_user_agent_profile")

    /**
     * The MMS user agent for mobile equipment in the phone
     */
    val TELEPHONY_MMS_USER_AGENT: DataIdentifier<String?> = datumId<String?>("mms_user_agent")

    /**
     * The ISO 3166 country code equivalent of the network MCC (Mobile Country Code) of the
     * current registered operator.
     */
    val TELEPHONY_NETWORK_COUNTRY_ISO: DataIdentifier<String?> = datumId<String?>("network_country_iso")

    /**
     * The number of phones available on the device.
     */
    val TELEPHONY_PHONE_COUNT: DataIdentifier<Int?> = datumId<Int?>("phone_count")

    /**
     * Returns if the ICC card is present in the device.
     */
    val TELEPHONY_HAS_ICC_CARD: DataIdentifier<Boolean?> = datumId<Boolean?>("has_icc_card")

    /**
     * Returns if telephony hearing aid is compatible with the device.
     */
    val TELEPHONY_HEARING_AID_COMPATIBLE: DataIdentifier<Boolean?> = datumId<Boolean?>("hearing_aid_compatible")

    /**
     * Returns if the device is roaming
     */
    val TELEPHONY_IS_NETWORK_ROAMING: DataIdentifier<Boolean?> = datumId<Boolean?>("is_network_roaming")

    /**
     * Returns if the device has SMS capabilities
     */
    val TELEPHONY_IS_SMS_CAPABLE: DataIdentifier<Boolean?> = datumId<Boolean?>("is_sms_capable")

    /**
     * Returns if Telephony TTY mode is supported by the device
     */
    val TELEPHONY_IS_TTY_MODE_SUPPORTED = datumId<Boolean?>("is_tty_mode_supported")

    /**
     * Returns if the device has voice calling capabilities
     */
    val TELEPHONY_IS_VOICE_CAPABLE: DataIdentifier<Boolean?> = datumId<Boolean?>("is_voice_capable")

    /**
     * Returns if the device is a world phone
     */
    val TELEPHONY_IS_WORLD_PHONE: DataIdentifier<Boolean?> = datumId<Boolean?>("is_world_phone")

     /**
     * Identifiers of the collected logs.
     */

    object LogIDs{
        /**
         * Each log identifier registers in DataIdentifiers.allIds through the outer datumId, but
         * only once LogIDs itself is first initialized. Until something touches LogIDs, findByName
         * cannot return any log name.
         */

        /**
         * Main Logs Data
         */
        val ACCELEROMETER_LOGS = datumId<JsonArray>("accelerometer_logs")

        /**
         * Main Logs Data
         */
        val APP_ACTIVITY_HISTORY_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("app_activity_history_logs")

        /**
         * Main Logs Data
         */
        val AUGMENTED_DEVICE_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("augmented_device_info_logs")

        /**
         * Main Logs Data
         */
        val BATTERY_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("battery_info_logs")

        /**
         * Main Logs Data
         */
        val BLUETOOTH_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("bluetooth_info_logs")

        /**
         * Main Logs Data
         */
        val CAMERA_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("camera_info_logs")

        /**
         * Main Logs Data
         */
        val DEVICE_ACCESS_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("device_access_logs")

        /**
         * Main Logs Data
         */
        val DEVICE_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("device_info_logs")

        /**
         * Main Logs Data
         */
        val GPS_LOCATION_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("gps_location_logs")

        /**
         * Main Logs Data
         */
        val POLLING_GPS_LOCATION_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("polling_gps_location_logs")

        /**
         * Main Logs Data
         */
        val GRANTED_PERMISSIONS_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("granted_permissions_logs")

        /**
         * Main Logs Data
         */
        val MALWARE_INFO_LOG: DataIdentifier<JsonArray> = datumId<JsonArray>("malware_info_logs")

        /**
         * Main Logs Data
         */
        val NET_DATA_USAGE_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("net_data_usage_logs")

        /**
         * Main Logs Data
         */
        val POWER_MANAGER_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("power_manager_logs")

        /**
         * Main Logs Data
         */
        val ROOT_CHECK_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("root_check_logs")

        /**
         * Main Logs Data
         */
        val ROOT_DEEP_CHECK_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("root_deep_check_logs")

        /**
         * Main Logs Data
         */
        val SCREEN_LOGS = datumId<JsonArray>("screen_logs")

        /**
         * Main Logs Data
         */
        val SPOOF_HISTORY_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("spoof_history_logs")

        /**
         * Main Logs Data
         */
        val SYSTEM_SETTINGS_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("system_settings_logs")

        /**
         * Main Logs Data
         */
        val TELEPHONY_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("telephony_info_logs")

        /**
         * Main Logs Data
         */
        val WHITEBOX_POLICY_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("whitebox_policy_logs")

        /**
         * Main Logs Data
         */
        val WIFI_CONNECTION_LOGS = datumId<JsonArray>("wifi_connection_logs")

        /**
         * Main Logs Data
         */
        val WIFI_NEIGHBOR_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("wifi_neighbor_logs")
    }
}
