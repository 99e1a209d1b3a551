package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

/**
 * JSON keys come from SerializedName, so renaming properties keeps the wire format; value defaults
 * to null, which Gson leaves out by default.
 */
data class NameValuePair (
    @SerializedName("name") var name: String,
    @SerializedName("value") var value: String? = null
) {
    companion object {

        @JvmField
        var seedAlpha = 0
        @JvmField
        var seedBeta = 2
        @JvmField
        var seedGamma = 60
        @JvmField
        var seedDelta = 1

        @JvmStatic
        fun returnOne() : Int {
            return 1
        }

        @JvmStatic
        fun returnTwo() : Int {
            return 2
        }

        @JvmStatic
        fun returnThirtyTwo() : Int {
            return 32
        }

        @JvmStatic
        fun returnZero() : Int {
            return 0
        }
    }
}
