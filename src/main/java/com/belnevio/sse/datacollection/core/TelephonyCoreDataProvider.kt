/*
 * Answers telephony identifiers with values read from the system TelephonyManager, or, on CDMA
 * phones, from system properties read through reflection. getDataProvided lists the six
 * identifiers this class handles, and provide computes each one fresh on every call with no cached
 * state, so invalidate has nothing to clear. Country and network codes are read only for GSM
 * phones with a ready SIM or for CDMA phones, and are null otherwise. Phone type and SIM state are
 * mapped to readable labels that fall back to "Unknown".
 */
package com.belnevio.sse.datacollection.core

import android.content.Context
import android.telephony.TelephonyManager
import com.belnevio.sse.datacollection.providers.DataIdentifier
import com.belnevio.sse.datacollection.providers.DataIdentifiers
import com.belnevio.sse.datacollection.providers.DataProvider

class TelephonyCoreDataProvider(appContext: Context): DataProvider {

    private val dataProvided =
        listOf(
            DataIdentifiers.TELEPHONY_ISO_COUNTRY_CODE,
            DataIdentifiers.TELEPHONY_MOBILE_COUNTRY_CODE,
            DataIdentifiers.TELEPHONY_MOBILE_NETWORK_CODE,
            DataIdentifiers.TELEPHONY_NETWORK_NAME,
            DataIdentifiers.TELEPHONY_PHONE_TYPE,
            DataIdentifiers.TELEPHONY_SIM_STATE,
        )

    /**
     * The safe cast leaves tm null if the service is missing or of another type; every branch of
     * provide checks for that.
     */
    private val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    override fun getDataProvided(): List<DataIdentifier<*>> = dataProvided

    override suspend fun invalidate() {}

    /**
     * Any identifier not handled below, including ones missing from dataProvided, yields null.
     */
    override suspend fun provide(id: DataIdentifier<*>): Any? {
        return when (id) {
            // The mobile country code is the first three characters of the operator numeric
            // string, for example "310260" gives "310".
            DataIdentifiers.TELEPHONY_MOBILE_COUNTRY_CODE -> {
                when {
                    tm != null && tm.phoneType == TelephonyManager.PHONE_TYPE_GSM
                            && tm.simState == TelephonyManager.SIM_STATE_READY -> {
                        val id = tm.simOperator
                        // A string of three characters or fewer gives null here, not the bare
                        // country code.
                        if (id != null && id.length > 3) id.substring(0, 3) else null
                    }

                    // A CDMA phone needs no ready SIM, because the code comes from a system
                    // property instead of the SIM.
                    tm != null && tm.phoneType == TelephonyManager.PHONE_TYPE_CDMA -> {
                        val id = getSystemProperty("ro.cdma.home.operator.numeric")
                        id?.let { if (it.length > 3) it.substring(0, 3) else null }
                    }

                    else -> null
                }
            }

            DataIdentifiers.TELEPHONY_ISO_COUNTRY_CODE -> {
                when {
                    tm != null && tm.phoneType == TelephonyManager.PHONE_TYPE_GSM
                            && tm.simState == TelephonyManager.SIM_STATE_READY -> {
                        tm.simCountryIso
                    }

                    tm != null && tm.phoneType == TelephonyManager.PHONE_TYPE_CDMA -> {
                        // On CDMA the ISO country code is whatever the property returns, possibly
                        // null, with no length check.
                        getSystemProperty("gsm.operator.iso-country")
                    }

                    else -> null
                }
            }

            // The network code is everything after the first three characters, for example
            // "310260" gives "260", so it may be two or three digits long.
            DataIdentifiers.TELEPHONY_MOBILE_NETWORK_CODE -> {
                when {
                    tm != null && tm.phoneType == TelephonyManager.PHONE_TYPE_GSM
                            && tm.simState == TelephonyManager.SIM_STATE_READY -> {
                        val id = tm.simOperator
                        if (id != null && id.length > 3) id.substring(3) else null
                    }

                    tm != null && tm.phoneType == TelephonyManager.PHONE_TYPE_CDMA -> {
                        val id = getSystemProperty("ro.cdma.home.operator.numeric")
                        id?.let { if (it.length > 3) it.substring(3) else null }
                    }

                    else -> null
                }
            }

            DataIdentifiers.TELEPHONY_PHONE_TYPE -> {
                // A null tm makes the subject null, which falls through to "Unknown", as in the
                // SIM state mapping below.
                when (tm?.phoneType) {
                    TelephonyManager.PHONE_TYPE_CDMA -> "CDMA"
                    TelephonyManager.PHONE_TYPE_GSM -> "GSM"
                    TelephonyManager.PHONE_TYPE_SIP -> "SIP"
                    else -> "Unknown"
                 }
            }

            DataIdentifiers.TELEPHONY_SIM_STATE -> {
                // States not listed here, such as not ready or unknown, all map to "Unknown".
                when (tm?.simState) {
                    TelephonyManager.SIM_STATE_ABSENT -> "Absent"
                    TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "Network Locked"
                    TelephonyManager.SIM_STATE_PIN_REQUIRED -> "Pin Required"
                    TelephonyManager.SIM_STATE_PUK_REQUIRED -> "Puk Required"
                    TelephonyManager.SIM_STATE_READY -> "Ready"
                    else -> "Unknown"
                }
            }

            // Null when no TelephonyManager is available.
            DataIdentifiers.TELEPHONY_NETWORK_NAME -> tm?.networkOperatorName

            else -> null
        }
    }

    // Reads a hidden system property through android.os.SystemProperties via reflection.
    private fun getSystemProperty(propertyName: String): String? =
        Class.forName("android.os.SystemProperties").let { systemProperties ->
            systemProperties.getMethod("get", String::class.java).invoke(systemProperties, propertyName)
        }.let {
            // Any non-String result, including null, becomes null. The Class object passed to
            // invoke is ignored because get is a static method.
            if (it is String) it else null
        }
}
