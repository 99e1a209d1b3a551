/*
 * Gson-serialized app-object data holding a DRM id, with its type defaulting to "gdis".
 */
package com.belnevio.sse.models.appobjectdata

import com.belnevio.sse.models.IAppObjectData
import com.google.gson.annotations.SerializedName

data class GdisAppObjData(
    @SerializedName("drmId") val drmId: String?,
    @SerializedName("type") override var type: String? = "gdis"
) : IAppObjectData
