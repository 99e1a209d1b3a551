package com.belnevio.sse.utilities

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.toSha256Hex
import com.belnevio.sse.models.BiometricResult
import com.belnevio.MMEUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object BiometricUtil {
    private const val MAX_STORED_RESULTS = 20

    private val SCOPE = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + SupervisorJob())

    // Converts a biometric error code into the name of its error constant
    internal fun biometricErrorString(errorCode: Int): String {
        // Code 6 has no entry here and, like any unlisted code, maps to BIOMETRIC_ERROR_UNKNOWN.
        return when (errorCode) {
            1 -> "BIOMETRIC_ERROR_HW_UNAVAILABLE"
            2 -> "BIOMETRIC_ERROR_UNABLE_TO_PROCESS"
            3 -> "BIOMETRIC_ERROR_TIMEOUT"
            4 -> "BIOMETRIC_ERROR_NO_SPACE"
            5 -> "BIOMETRIC_ERROR_CANCELED"
            7 -> "BIOMETRIC_ERROR_LOCKOUT"
            8 -> "BIOMETRIC_ERROR_VENDOR"
            9 -> "BIOMETRIC_ERROR_LOCKOUT_PERMANENT"
            10 -> "BIOMETRIC_ERROR_USER_CANCELED"
            11 -> "BIOMETRIC_ERROR_NO_BIOMETRICS"
            12 -> "BIOMETRIC_ERROR_HW_NOT_PRESENT"
            13 -> "BIOMETRIC_ERROR_NEGATIVE_BUTTON"
            14 -> "BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL"
            15 -> "BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED"
            else -> "BIOMETRIC_ERROR_UNKNOWN"
        }
    }


    // Returns a SHA-256 hash of the enrolled fingerprint ids.
    // Empty if the fingerprint hardware or enrolled fingerprints are not available.
    fun getDeviceAccessStatus(): String {
        val mmeCore = MMECore.getInstance()
        val androidApi = Build.VERSION.SDK_INT

        // Only API levels 23 through 27 are read; every other level returns an empty string.
        if (androidApi < 23) {
            return ""
        } else if (androidApi >= 28) {
            return ""
        }
        return try {
            val fpManager = mmeCore.appContext
                .getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
                ?: return ""

            if (!fpManager.isHardwareDetected) return ""
            // Both getEnrolledFingerprints and getFingerId are reached by reflection, so a missing
            // method or a failed call falls into the catch and yields an empty string.
            val method = fpManager.javaClass.getMethod("getEnrolledFingerprints")
            val result = method.invoke(fpManager) as? List<*> ?: return ""

            val fingerprint = result.firstOrNull() ?: return ""

            // The method is looked up on the first entry's class and reused for every entry.
            val getFingerIDMethod = fingerprint.javaClass.getMethod("getFingerId")

            val fpIds = mutableListOf<Int>()

            for (enrolled in result) {
                val fpId = getFingerIDMethod.invoke(enrolled)
                // Entries whose id is not an Int are skipped. The hash input keeps enrollment
                // order, so ids 3 and 7 hash "[3, 7]", which differs from "[7, 3]".
                if (fpId is Int) {
                    fpIds.add(fpId)
                }
            }

            fpIds.toString().toSha256Hex()
        } catch (e: Exception) {
            ""
        }
    }

    // Store an authentication result into persistent storage, along with a time stamp.
    fun storeAuthenticationResult(result: String) {
        // The write happens later on Dispatchers.Default, one at a time so that no write reads a
        // list another is about to replace, and this call returns before anything is stored.
        // SupervisorJob keeps one failed write from cancelling the others.
        SCOPE.launch {
            val mmeCore = MMECore.getInstance()

            var stored = mmeCore.storage.getString(ColorBoxes.COLORBOX_GREY, "a_fpResult")
            val resultsList: MutableList<BiometricResult> = if (stored == null) {
                mutableListOf()
            } else {
                mmeCore.serializer.deserialize<Array<BiometricResult>>(stored, Array<BiometricResult>::class.java)
                    .toMutableList()
            }

            // At 20 stored results, new results are dropped; older ones are never replaced.
            if (resultsList.size >= MAX_STORED_RESULTS) {
                return@launch
            }


            // The time stamp is taken when the coroutine runs, not when this function was called.
            val formattedDateTime = MMEUtilities.getFormattedDateTime(System.currentTimeMillis())
            resultsList.add(BiometricResult(result, formattedDateTime))
            stored = mmeCore.serializer.serialize(resultsList)

            mmeCore.storage.putString(ColorBoxes.COLORBOX_GREY, "a_fpResult", stored)
        }
    }
}
