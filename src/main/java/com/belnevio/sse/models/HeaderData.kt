/*
 * Gson binds a header's JSON antiReplay and crypto objects to these two typed properties.
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

data class HeaderData (
    @SerializedName("antiReplay")
    val headerDataAntiReplay: HeaderDataAntiReplay,
    @SerializedName("crypto")
    val headerDataCrypto: HeaderDataCrypto)
