/*
 * Gson-serialized application object that pairs a type string with its GdisAppObjData payload
 * under the "type" and "data" keys.
 */
package com.belnevio.sse.models.appobjects

import com.belnevio.sse.models.IApplicationObject
import com.belnevio.sse.models.appobjectdata.GdisAppObjData
import com.google.gson.annotations.SerializedName

data class GdisApplicationObject(
    @SerializedName("type") val type: String,
    @SerializedName("data") val data: GdisAppObjData
) : IApplicationObject
