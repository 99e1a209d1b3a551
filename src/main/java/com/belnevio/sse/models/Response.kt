/*
 * Gson maps a JSON object with "version" and "objs" keys onto this versioned list of typed
 * entries.
 */
package com.belnevio.sse.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class Response(
    @SerializedName("version")
    var version: String,
    @SerializedName("objs")
    var objs: List<Obj>
) {
    /**
     * Each entry's data stays an untyped JsonElement, so it can be parsed once its type is known.
     */
    data class Obj(
        @SerializedName("type")
        var type: String,
        @SerializedName("data")
        var data: JsonElement
    )
}
