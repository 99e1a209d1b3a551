package com.belnevio.sse.core.ids

import android.content.Context

/** A device identifier, read fresh or from its cache. */
interface IDeviceId {
    val storageKey: String
    fun id(): String?
    fun idFromCache(): String
    fun idFromCacheOrNull(): String?
    fun idOrNull(): String?
}

enum class IDs {
    Drm, AndroidId
}

/** The device identifiers the SDK knows. No DRM id is available here, so that one is always null. */
internal class DeviceIds(context: Context) {
    private val ids: Map<IDs, IDeviceId> = mapOf(IDs.AndroidId to AndroidIdImpl(context), IDs.Drm to NoDeviceId("a_drmID"))

    fun get(id: IDs): IDeviceId = ids.getValue(id)

    private class NoDeviceId(override val storageKey: String) : IDeviceId {
        override fun id(): String? = null
        override fun idFromCache(): String = throw IllegalStateException("$storageKey is not available")
        override fun idFromCacheOrNull(): String? = null
        override fun idOrNull(): String? = null
    }
}
