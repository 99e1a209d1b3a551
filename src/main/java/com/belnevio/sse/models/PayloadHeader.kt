/*
 * Gson-mapped envelope that pairs a data string with its digest, plus a gzip flag that is false
 * unless set.
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

data class PayloadHeader(
        @SerializedName("data")
        var data: String,
        @SerializedName("digest")
        var digest: String,
        @SerializedName("gzip")
        var gzip: Boolean = false,
)
