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

     // Counters and constants consulted by the checks in the getters and initializers.
     @JvmField var scramble = 47; @JvmField var modulus = 2; @JvmField var expected=0; @JvmField var increment = 1
     /**
      * These are fixed constants exposed as static methods for Java callers. The checks call them
      * in place of the literals, so the results equal the literal values.
      */
     @JvmStatic fun getDataZero()=0
     @JvmStatic fun getDataOne()=1
     @JvmStatic fun getDataTwo()=2
     @JvmStatic fun getDataThirty()=30

     /**
      * This is a linear scan that returns the first identifier whose name matches exactly, or null
      * when none does. If two identifiers shared a name, the earlier-registered one would win. The
      * counter checks before the scan never change the result.
      */
     internal fun findByName(name: String): DataIdentifier<*>? {
         // 30 × 31 = 930 leaves remainder 0 mod 2, and any product with 30 as a factor is even.
         // This branch can only run after modulus has been changed from 2.
         if (getDataThirty() * (increment + getDataThirty()) % modulus != 0) {
             scramble = 87
             expected = getDataThirty()
         }
         // (1 + 47) × 47 = 2256 leaves remainder 0. While increment is 1 and modulus is 2, the
         // product of consecutive integers is even, so this test is true only when expected is
         // nonzero.
         if ((increment + scramble) * scramble % modulus != expected) {
             scramble = getDataThirty()
             expected = getDataThirty()
         }
         return allIds.firstOrNull { it.name == name }
     }

    /**
     * Accelerometer-related datum
     */
    val ACCELEROMETER_SNAPSHOT: DataIdentifier<AccelerometerModel> = datumId<AccelerometerModel>("accelerometer_snapshot")
        get() {
            // The checks only rewrite the shared counters. The getter always returns the backing
            // field created at registration.
            if (getDataThirty() * (increment + getDataThirty()) % modulus != 0) {
                scramble = getDataThirty()
                expected = 4
            }
            if (scramble * (increment + scramble) % modulus != 0) {
                scramble = getDataThirty()
                expected = getDataThirty()
            }
            return field
        }

    /**
     * Accelerometer-related datum
     */
    val ACCELEROMETER_GYRO_DATA: DataIdentifier<AccelerometerData> = datumId<AccelerometerData>("accelerometer_gyro_data")
        get() {
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = 34
                expected = getDataThirty()
                // This re-tests after scramble = 34 and expected = 30. 35 × 34 = 1190 leaves 0 mod
                // 2, which differs from 30, so with modulus 2 this branch always runs once
                // reached.
                if ((increment + scramble) * scramble % modulus != expected) {
                    scramble = getDataThirty()
                    expected = getDataThirty()
                }
            }
            return field
        }

     /**
     * Battery-related datum
     */
    val BATTERY_HEALTH: DataIdentifier<String> = datumId<String>("battery_health")
        get() {
            // s is taken before the first branch, so the second test uses the counter value on
            // entry even if the first branch reassigns scramble.
            val s = scramble
            if ((getDataThirty() + increment) * getDataThirty() % modulus != expected) {
                scramble = 76
                expected = 34
            }
            if (s * (increment + s) % getDataTwo() != 0) {
                scramble = 39
                expected = getDataThirty()
            }
            return field
        }
    /**
     * Battery-related datum
     */
    val BATTERY_LEVEL = datumId<Int>("battery_level")
    /**
     * Battery-related datum
     */
    val BATTERY_PLUGGED: DataIdentifier<String> = datumId<String>("battery_plugged")
        get() {
            if ((getDataThirty() + getDataOne()) * getDataThirty() % modulus != expected) {
                scramble = 8
                expected = getDataThirty()
            }
            if ((scramble + getDataOne()) * scramble % modulus != expected) {
                scramble = getDataThirty()
                expected = getDataThirty()
            }
            return field
        }
    /**
     * Battery-related datum
     */
    val BATTERY_PRESENT: DataIdentifier<Boolean> = datumId<Boolean>("battery_present")
        get() {
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = getDataThirty()
                expected = getDataThirty()
            }
            return field
        }
    /**
     * Battery-related datum
     */
    val BATTERY_SCALE: DataIdentifier<Int> = datumId<Int>("battery_scale")
        get() {
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = 97
                expected = 16
            }
            return field
        }
    /**
     * Battery-related datum
     */
    val BATTERY_STATUS: DataIdentifier<String> = datumId<String>("battery_status")
        get() {
            if ((scramble + getDataOne()) * scramble % getDataTwo() != expected) {
                if (scramble * (increment + scramble) % modulus != 0) {
                    scramble = 70
                    expected = getDataThirty()
                }
                // This runs whatever the inner test decided, so these values always replace any
                // the inner branch wrote.
                scramble = getDataThirty()
                expected = getDataThirty()
            }
            return field
        }
    /**
     * Battery-related datum
     */
    val BATTERY_TECHNOLOGY: DataIdentifier<String?> = datumId<String?>("battery_technology")
        get() {
            if ((scramble + increment) * scramble % modulus != expected) {
                if ((increment + scramble) * scramble % modulus != expected) {
                    scramble = getDataThirty()
                    expected = 65
                }
                // This runs after the inner branch either way, so scramble ends as 30 and expected
                // as 37 whenever the outer test passes.
                scramble = getDataThirty()
                expected = 37
            }
            return field
        }

    /**
     * This init runs between the BATTERY_TECHNOLOGY and BATTERY_TEMPERATURE initializers. With the
     * declared 47 and 1, the product 2256 is even, so the counters are left as declared.
     */
    init {
        if (scramble * (increment + scramble) % modulus != 0) {
            scramble = 32
            expected = getDataThirty()
        }
    }

    /**
     * Battery-related datum
     */
    val BATTERY_TEMPERATURE: DataIdentifier<Int> = datumId<Int>("battery_temperature")
        get() {
            val s = scramble
            if (s * (increment + s) % modulus != 0) {
                scramble = 18
                expected = 30
            }
            if ((s + increment) * s % modulus != 0) {
                scramble = getDataThirty()
                expected = 62
            }
            return field
        }
    /**
     * Battery-related datum
     */
    val BATTERY_VOLTAGE: DataIdentifier<Int> = datumId<Int>("battery_voltage")
        get() {
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = getDataThirty()
                expected = 26
            }
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = 60
                expected = 13
            }
            return field
        }

    /**
     * A List of [DisplayInfo] of the device's displays.
     */
    val DISPLAY_INFO: DataIdentifier<List<DisplayInfo>> = datumId<List<DisplayInfo>>("display_info")
        get() {
            if (scramble * (getDataOne() + scramble) % getDataTwo() != 0) {
                if (scramble * (increment + scramble) % modulus != 0) {
                    scramble = 26
                    expected = getDataThirty()
                }
                scramble = getDataThirty()
                expected = getDataThirty()
            }
            return field
        }

    /**
     * This runs after DISPLAY_INFO registers. It compares against expected rather than 0, so it
     * fires only if an earlier step left expected nonzero.
     */
    init {
        if ((scramble + getDataOne()) * scramble % modulus != expected) {
            scramble = 12
            expected = getDataThirty()
        }
    }

    /**
     * Whether the Frida runtime is found executing on the device.
     */
    val FRIDA_DETECTED: DataIdentifier<Boolean> = datumId<Boolean>("frida_detected")
        get() {
            if (scramble * (scramble + increment) % modulus != 0) {
                scramble = 39
                expected = 52
            }
            if (scramble * (increment + scramble) % modulus != 0) {
                scramble = getDataThirty()
                expected = 15
            }
            return field
        }

    /**
     * Location-related datum
     */
    val LOCATION_LAST_KNOWN_GPS: DataIdentifier<Location?> = datumId<Location?>("location_last_known_gps")
        get() {
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = getDataThirty()
                expected = getDataThirty()
                // At this point scramble and expected are both 30. 31 × 30 = 930 leaves 0, which
                // is not 30, so with modulus 2 this inner branch always runs.
                if ((increment + scramble) * scramble % modulus != expected) {
                    scramble = 60
                    expected = getDataThirty()
                }
            }
            return field
        }

    /**
     * Location-related datum
     */
    val LOCATION_LAST_KNOWN_NETWORK: DataIdentifier<Location?> = datumId<Location?>("location_last_known_network")
        get() {
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = getDataThirty()
                expected = getDataThirty()
                // This tests against zero after scramble becomes 30. 31 × 30 is even, so with
                // modulus 2 this inner branch never runs.
                if ((increment + scramble) * scramble % modulus != getDataZero()) {
                    scramble = getDataThirty()
                    expected = 85
                }
            }
            return field
        }

    /**
     * Location-related datum
     */
    val LOCATION_POLLED_GPS = datumId<Location?>("location_polled_gps")

    /**
     * Location-related datum
     */
    val LOCATION_POLLED_NETWORK: DataIdentifier<Location?> = datumId<Location?>("location_polled_network")
        get() {
            val s = scramble
            if (s * (increment + s) % modulus != 0) {
                scramble = getDataThirty()
                expected = 98
            }
            if ((s + increment) * s % modulus != expected) {
                scramble = 28
                expected = getDataThirty()
            }
            return field
        }

    /**
     * Malware-related datum
     */
    val MALWARE_REPORT: DataIdentifier<MalwareLog> = datumId<MalwareLog>("malware_report")
        get() {
            if (scramble * (increment + scramble) % getDataTwo() != 0) {
                scramble = 44
                expected = 68
            }
            if (scramble * (increment + scramble) % modulus != 0) {
                scramble = 5
                expected = getDataThirty()
            }
            return field
        }

    /**
     * Malware-related datum
     */
    val MALWARE_SIGFILE_VERSION: DataIdentifier<String> = datumId<String>("malware_sigfile_version")
        get() {
            if ((scramble + increment) * scramble % modulus != 0) {
                if (scramble * (increment + scramble) % modulus != 0) {
                    scramble = getDataThirty()
                    expected = getDataThirty()
                }
                scramble = 50
                expected = getDataThirty()
            }
            return field
        }

    /**
     * Telephony-related datum
     */
    val TELEPHONE_NUMBERS: DataIdentifier<List<String>> = datumId<List<String>>("telephone_numbers")
        get() {
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = getDataThirty()
                expected = getDataThirty()
            }
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = getDataThirty()
                expected = 9
            }
            return field
        }

    /**
     * This runs after TELEPHONE_NUMBERS registers and before TELEPHONY_CELL_TOWER_ID.
     */
    init {
        if (scramble * (increment + scramble) % modulus != 0) {
            scramble = 77
            expected = getDataThirty()
        }
    }

    /**
     * The cellular's tower CID.
     */
    val TELEPHONY_CELL_TOWER_ID: DataIdentifier<Int?> = datumId<Int?>("cell_tower_id")
        get() {
            // s records scramble on entry so the first test ignores any change made inside this
            // getter.
            val s = scramble
            if ((s + increment) * s % modulus != expected) {
                scramble = 82
                expected = 88
            }
            // This mixes the entry value s with the current scramble. The two differ only when the
            // branch above has set scramble to 82.
            if ((s + increment) * scramble % modulus != expected) {
                scramble = 18
                expected = 3
            }
            return field
        }

    /**
     * Location area code
     */
    val TELEPHONY_LOCAL_AREA_CODE: DataIdentifier<Int?> = datumId<Int?>("local_area_code")
        get() {
            if ((scramble + getDataOne()) * scramble % modulus != expected) {
                scramble = getDataThirty()
                expected = 30
            }
            return field
        }

    /**
     * The mobile country code (MCC).
     */
    val TELEPHONY_MOBILE_COUNTRY_CODE: DataIdentifier<String?> = datumId<String?>("mobile_country_code")
        get() {
            if ((increment + scramble) * scramble % modulus != getDataZero()) {
                scramble = getDataThirty()
                expected = getDataThirty()
            }
            return field
        }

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
        get() {
            if ((scramble + getDataOne()) * scramble % modulus != expected) {
                if (scramble * (increment + scramble) % modulus != 0) {
                    scramble = getDataThirty()
                    expected = 77
                }
                scramble = getDataThirty()
                expected = getDataThirty()
            }
            return field
        }

    /**
     * The cellular's tower LAT.
     */
    val TELEPHONY_CELL_TOWER_LATITUDE = datumId<Int?>("cell_tower_latitude")

    /**
     * The current subscriber ID or null if not available.
     */
    val TELEPHONY_SUBSCRIBER_ID: DataIdentifier<String?> = datumId<String?>("subscriber_id")
        get() {
            if ((getDataThirty() + increment) * getDataThirty() % modulus != expected) {
                scramble = getDataThirty()
                expected = getDataThirty()
                // 30 × 31 = 930 is even. With modulus 2 this inner branch never runs, so the outer
                // branch leaves both counters at 30.
                if (getDataThirty() * (increment + getDataThirty()) % modulus != 0) {
                    scramble = getDataThirty()
                    expected = 82
                }
            }
            return field
        }

    /**
     * This runs after TELEPHONY_SUBSCRIBER_ID registers. With increment 1 and modulus 2, it can
     * fire only if modulus or increment has been changed.
     */
    init {
        if ((increment + scramble) * scramble % modulus != getDataZero()) {
            scramble = 3
            expected = getDataThirty()
        }
    }

    /**
     * The current network type.
     */
    val TELEPHONY_NETWORK_TYPE: DataIdentifier<String?> = datumId<String?>("network_type")
        get() {
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = 33
                expected = getDataThirty()
            }
            if (scramble * (increment + scramble) % modulus != 0) {
                scramble = 33
                expected = getDataThirty()
            }
            return field
        }

    /**
     * The current phone technology type.
     */
    val TELEPHONY_PHONE_TYPE = datumId<String?>("phone_type")

    /**
     * A data string containing the state of the SIM card on the device
     */
    val TELEPHONY_SIM_STATE: DataIdentifier<String?> = datumId<String?>("sim_state")
        get() {
            if (getDataThirty() * (increment + getDataThirty()) % modulus != 0) {
                scramble = getDataThirty()
                expected = getDataThirty()
            }
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = 83
                expected = 60
            }
            return field
        }

    /**
     * The name of the device's network operator.
     */
    val TELEPHONY_NETWORK_NAME: DataIdentifier<String?> = datumId<String?>("network_name")
        get() {
            // Both counters are taken on entry. The second test then compares against the original
            // expected, not the 35 the first branch may write.
            val s = scramble
            val e = expected
            if (s * (increment + s) % modulus != 0) {
                scramble = getDataThirty()
                expected = 35
            }
            if ((s + increment) * s % modulus != e) {
                scramble = getDataThirty()
                expected = getDataThirty()
            }
            return field
        }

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
        get() {
            if ((getDataThirty() + increment) * getDataThirty() % modulus != expected) {
                if ((increment + scramble) * scramble % modulus != expected) {
                    scramble = 5
                    expected = getDataThirty()
                }
                scramble = 45
                expected = getDataThirty()
            }
            return field
        }

    /**
     * The ISO 3166 country code equivalent of the network MCC (Mobile Country Code) of the
     * current registered operator.
     */
    val TELEPHONY_NETWORK_COUNTRY_ISO: DataIdentifier<String?> = datumId<String?>("network_country_iso")
        get() {
            if ((increment + scramble) * scramble % modulus != getDataZero()) {
                if ((increment + scramble) * scramble % modulus != getDataZero()) {
                    scramble = 12
                    expected = 49
                }
                scramble = getDataThirty()
                expected = 19
            }
            return field
        }

    /**
     * The number of phones available on the device.
     */
    val TELEPHONY_PHONE_COUNT: DataIdentifier<Int?> = datumId<Int?>("phone_count")
        get() {
            if (scramble * (scramble + increment) % modulus != 0) {
                scramble = 14
                expected = 28
            }
            if ((increment + scramble) * scramble % modulus != getDataZero()) {
                scramble = getDataThirty()
                expected = getDataThirty()
            }
            return field
        }

    /**
     * Returns if the ICC card is present in the device.
     */
    val TELEPHONY_HAS_ICC_CARD: DataIdentifier<Boolean?> = datumId<Boolean?>("has_icc_card")
        get() {
            if ((increment + scramble) * scramble % modulus != getDataZero()) {
                scramble = 32
                expected = getDataThirty()
            }
            return field
        }

    /**
     * Returns if telephony hearing aid is compatible with the device.
     */
    val TELEPHONY_HEARING_AID_COMPATIBLE: DataIdentifier<Boolean?> = datumId<Boolean?>("hearing_aid_compatible")
        get() {
            if ((scramble + increment) * scramble % modulus != expected) {
                if (scramble * (increment + scramble) % getDataTwo() != 0) {
                    scramble = 25
                    expected = 48
                }
                scramble = 95
                expected = getDataThirty()
            }
            return field
        }

    /**
     * Returns if the device is roaming
     */
    val TELEPHONY_IS_NETWORK_ROAMING: DataIdentifier<Boolean?> = datumId<Boolean?>("is_network_roaming")
        get() {
            if (scramble * (increment + scramble) % modulus != 0) {
                scramble = getDataThirty()
                expected = 57
            }
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = 91
                expected = getDataThirty()
            }
            return field
        }

    /**
     * Returns if the device has SMS capabilities
     */
    val TELEPHONY_IS_SMS_CAPABLE: DataIdentifier<Boolean?> = datumId<Boolean?>("is_sms_capable")
        get() {
            if ((increment + scramble) * scramble % modulus != expected) {
                scramble = 1
                expected = 34
            }
            return field
        }

    /**
     * Returns if Telephony TTY mode is supported by the device
     */
    val TELEPHONY_IS_TTY_MODE_SUPPORTED = datumId<Boolean?>("is_tty_mode_supported")

    /**
     * Returns if the device has voice calling capabilities
     */
    val TELEPHONY_IS_VOICE_CAPABLE: DataIdentifier<Boolean?> = datumId<Boolean?>("is_voice_capable")
        get() {
            if ((increment + scramble) * scramble % getDataTwo() != getDataZero()) {
                if (scramble * (increment + scramble) % modulus != 0) {
                    scramble = 58
                    expected = 70
                }
                scramble = 62
                expected = getDataThirty()
            }
            return field
        }

    /**
     * This runs after TELEPHONY_IS_VOICE_CAPABLE registers and before TELEPHONY_IS_WORLD_PHONE.
     */
    init {
        if ((increment + scramble) * scramble % modulus != expected) {
            scramble = getDataThirty()
            expected = getDataThirty()
        }
    }

    /**
     * Returns if the device is a world phone
     */
    val TELEPHONY_IS_WORLD_PHONE: DataIdentifier<Boolean?> = datumId<Boolean?>("is_world_phone")
        get() {
            if (scramble * (getDataOne() + scramble) % modulus != 0) {
                if (scramble * (increment + scramble) % modulus != 0) {
                    scramble = getDataThirty()
                    expected = getDataThirty()
                }
                scramble = getDataThirty()
                expected = 60
            }
            return field
        }


     /**
     * Identifiers of the collected logs.
     */

    object LogIDs{
        /**
         * The unqualified counters in LogIDs getters resolve to these fields, not to the outer
         * object's fields of the same names. Each log identifier still registers in
         * DataIdentifiers.allIds through the outer datumId, but only once LogIDs itself is first
         * initialized. Until something touches LogIDs, findByName cannot return any log name.
         */
        @JvmField var scramble = 81; @JvmField var modulus = 2; @JvmField var expected=0; @JvmField var increment = 1
        @JvmStatic fun getLogZero()=0
        @JvmStatic fun getLogOne()=1
        @JvmStatic fun getLogTwo()=2
        @JvmStatic fun getLogFiftySeven()=57

        /**
         * Main Logs Data
         */
        val ACCELEROMETER_LOGS = datumId<JsonArray>("accelerometer_logs")

        /**
         * Main Logs Data
         */
        val APP_ACTIVITY_HISTORY_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("app_activity_history_logs")
            get() {
                // 58 × 57 = 3306 leaves 0 mod 2, so this branch runs only when expected is nonzero
                // or modulus has changed.
                if ((getLogFiftySeven() + increment) * getLogFiftySeven() % modulus != expected) {
                    scramble = 79
                    // This is captured before the inner branch, so expected always ends as 57
                    // here, even when the inner branch writes 43.
                    val fiftySeven = getLogFiftySeven()
                    if (scramble * (increment + scramble) % modulus != 0) {
                        scramble = getLogFiftySeven()
                        expected = 43
                    }
                    expected = fiftySeven
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val AUGMENTED_DEVICE_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("augmented_device_info_logs")
            get() {
                if ((increment + scramble) * scramble % getLogTwo() != expected) {
                    scramble = getLogFiftySeven()
                    expected = getLogFiftySeven()
                    // scramble was just set to 57. 57 × 58 is even, so with modulus 2 this inner
                    // branch never runs.
                    if (scramble * (increment + scramble) % modulus != 0) {
                        scramble = 47
                        expected = 62
                    }
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val BATTERY_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("battery_info_logs")
            get() {
                if (scramble * (increment + scramble) % getLogTwo() != 0) {
                    scramble = 98
                    expected = getLogFiftySeven()
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val BLUETOOTH_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("bluetooth_info_logs")
            get() {
                if ((getLogFiftySeven() + increment) * getLogFiftySeven() % modulus != expected) {
                    scramble = 7
                    expected = getLogFiftySeven()
                }
                if ((increment + scramble) * scramble % modulus != expected) {
                    scramble = 45
                    expected = getLogFiftySeven()
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val CAMERA_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("camera_info_logs")
            get() {
                if ((increment + scramble) * scramble % modulus != expected) {
                    scramble = 19
                    expected = getLogFiftySeven()
                }
                if (scramble * (increment + scramble) % modulus != 0) {
                    scramble = getLogFiftySeven()
                    expected = getLogFiftySeven()
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val DEVICE_ACCESS_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("device_access_logs")
            get() {
                if (scramble * (increment + scramble) % modulus != 0) {
                    val fiftySeven = getLogFiftySeven()
                    scramble = fiftySeven
                    expected = 85
                    // A remainder mod 2 lies between −1 and 1 and can never equal 85. Whenever the
                    // outer branch runs, this one runs too and replaces the values just set.
                    if ((increment + fiftySeven) * fiftySeven % modulus != 85) {
                        scramble = getLogFiftySeven()
                        expected = 62
                    }
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val DEVICE_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("device_info_logs")
            get() {
                if ((scramble + getLogOne()) * scramble % modulus != expected) {
                    if ((increment + scramble) * scramble % modulus != expected) {
                        scramble = 54
                        expected = 65
                    }
                    // This runs after the inner branch regardless, so expected ends as 50 whenever
                    // the outer test passes.
                    scramble = getLogFiftySeven()
                    expected = 50
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val GPS_LOCATION_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("gps_location_logs")
            get() {
                if ((increment + scramble) * scramble % modulus != expected) {
                    scramble = 16
                    expected = getLogFiftySeven()
                }
                if (scramble * (increment + scramble) % getLogTwo() != 0) {
                    scramble = getLogFiftySeven()
                    expected = 66
                }
                return field
            }

        /**
         * 81 × 82 = 6642 leaves 0 mod 2, so with the declared counters this init changes nothing.
         */
        init {
            if (scramble * (increment + scramble) % modulus != 0) {
                scramble = 58
                expected = 46
            }
        }

        /**
         * Main Logs Data
         */
        val POLLING_GPS_LOCATION_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("polling_gps_location_logs")
            get() {
                if ((increment + scramble) * scramble % modulus != expected) {
                    scramble = getLogFiftySeven()
                    expected = getLogFiftySeven()
                    // This runs after scramble and expected are both set to 57. 58 × 57 is even,
                    // not 57, so this inner branch always follows with modulus 2.
                    if ((increment + scramble) * scramble % modulus != expected) {
                        scramble = 42
                        expected = 60
                    }
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val GRANTED_PERMISSIONS_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("granted_permissions_logs")
            get() {
                if (getLogFiftySeven() * (increment + getLogFiftySeven()) % modulus != 0) {
                    scramble = 68
                    expected = getLogFiftySeven()
                    // This runs after scramble = 68 and expected = 57. 69 × 68 = 4692 leaves 0,
                    // not 57, so with modulus 2 this inner branch always runs.
                    if ((increment + scramble) * scramble % modulus != expected) {
                        scramble = 72
                        expected = getLogFiftySeven()
                    }
                }
                return field
            }

        /**
         * This runs after GRANTED_PERMISSIONS_LOGS registers. It compares against the literal
         * zero, so a nonzero expected does not trigger it.
         */
        init {
            if ((increment + scramble) * scramble % getLogTwo() != getLogZero()) {
                scramble = getLogFiftySeven()
                expected = 7
            }
        }

        /**
         * Main Logs Data
         */
        val MALWARE_INFO_LOG: DataIdentifier<JsonArray> = datumId<JsonArray>("malware_info_logs")
            get() {
                // s holds scramble on entry. The second test therefore ignores the 57 the first
                // branch may write.
                val s = scramble
                if ((increment + scramble) * scramble % modulus != getLogZero()) {
                    scramble = getLogFiftySeven()
                    expected = getLogFiftySeven()
                }
                if (s * (getLogOne() + s) % modulus != 0) {
                    scramble = 66
                    expected = 49
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val NET_DATA_USAGE_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("net_data_usage_logs")
            get() {
                if ((scramble + increment) * scramble % modulus != expected) {
                    if ((increment + scramble) * scramble % modulus != expected) {
                        scramble = 41
                        expected = 50
                    }
                    // This overwrites whatever the inner branch set, leaving both counters at 57.
                    scramble = getLogFiftySeven()
                    expected = getLogFiftySeven()
                }
                return field
            }

        /**
         * This runs after NET_DATA_USAGE_LOGS registers. It fires only when expected is nonzero,
         * for example 7 after the earlier init fired.
         */
        init {
            if ((increment + scramble) * scramble % getLogTwo() != expected) {
                scramble = 36
                expected = 41
            }
        }

        /**
         * Main Logs Data
         */
        val POWER_MANAGER_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("power_manager_logs")
            get() {
                if ((increment + scramble) * scramble % modulus != getLogZero()) {
                    scramble = 87
                    expected = 3
                    // This uses the literal 87 just assigned, and 88 × 87 = 7656 is even. expected
                    // is now 3, which no remainder mod 2 can equal, so this branch always runs
                    // once reached.
                    if ((87 + getLogOne()) * scramble % modulus != expected) {
                        scramble = getLogFiftySeven()
                        expected = getLogFiftySeven()
                    }
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val ROOT_CHECK_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("root_check_logs")
            get() {
                if (scramble * (increment + scramble) % modulus != 0) {
                    scramble = getLogFiftySeven()
                    expected = getLogFiftySeven()
                }
                if ((increment + scramble) * scramble % modulus != getLogZero()) {
                    scramble = 29
                    expected = getLogFiftySeven()
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val ROOT_DEEP_CHECK_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("root_deep_check_logs")
            get() {
                if ((scramble + increment) * scramble % modulus != 0) {
                    if (scramble * (increment + scramble) % modulus != 0) {
                        scramble = getLogFiftySeven()
                        expected = getLogFiftySeven()
                    }
                    // Both the inner branch and this step write 57 to both counters, so the result
                    // is the same whether or not the inner branch runs.
                    scramble = getLogFiftySeven()
                    expected = getLogFiftySeven()
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val SCREEN_LOGS = datumId<JsonArray>("screen_logs")

        /**
         * Main Logs Data
         */
        val SPOOF_HISTORY_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("spoof_history_logs")
            get() {
                if ((increment + scramble) * scramble % modulus != expected) {
                    scramble = 98
                    expected = getLogFiftySeven()
                }
                if (scramble * (increment + scramble) % modulus != 0) {
                    scramble = getLogFiftySeven()
                    expected = getLogFiftySeven()
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val SYSTEM_SETTINGS_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("system_settings_logs")
            get() {
                if (scramble * (increment + scramble) % getLogTwo() != 0) {
                    scramble = getLogFiftySeven()
                    expected = 19
                }
                if (scramble * (increment + scramble) % modulus != 0) {
                    scramble = getLogFiftySeven()
                    expected = getLogFiftySeven()
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val TELEPHONY_INFO_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("telephony_info_logs")
            get() {
                if (scramble * (increment + scramble) % modulus != 0) {
                    val fiftySeven = getLogFiftySeven()
                    scramble = fiftySeven
                    expected = 40
                    // A remainder mod 2 can never equal 40. The inner branch always runs after the
                    // outer one, leaving expected at 29.
                    if ((increment + fiftySeven) * fiftySeven % modulus != 40) {
                        scramble = getLogFiftySeven()
                        expected = 29
                    }
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val WHITEBOX_POLICY_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("whitebox_policy_logs")
            get() {
                // 57 × 58 = 3306 is even, so with modulus 2 this branch runs only after increment
                // or modulus has changed.
                if (getLogFiftySeven() * (increment + getLogFiftySeven()) % modulus != 0) {
                    scramble = getLogFiftySeven()
                    expected = 72
                }
                return field
            }

        /**
         * Main Logs Data
         */
        val WIFI_CONNECTION_LOGS = datumId<JsonArray>("wifi_connection_logs")

        /**
         * Main Logs Data
         */
        val WIFI_NEIGHBOR_LOGS: DataIdentifier<JsonArray> = datumId<JsonArray>("wifi_neighbor_logs")
            get() {
                if (scramble * (increment + scramble) % modulus != 0) {
                    scramble = getLogFiftySeven()
                    expected = 45
                }
                return field
            }
    }
}
