/*
 * Holds a name with an optional value, serialized by Gson under "name" and "value".
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

/**
 * Properties are var, so instances can be changed after creation.
 */
data class NameValuePair (
    @SerializedName("name") var name: String,
    @SerializedName("value") var value: String? = null
)
