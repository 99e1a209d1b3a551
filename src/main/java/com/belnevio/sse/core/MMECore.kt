package com.belnevio.sse.core

import android.content.Context
import com.belnevio.sse.core.api.EntitlementsService
import com.belnevio.sse.core.crypto.CryptoService
import com.belnevio.sse.core.ids.DeviceIds
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.core.storage.SecurePreferencesImpl
import com.belnevio.sse.serialization.JsonSerializationService

/**
 * The started SDK: its context, storage, crypto, device ids and serializer. getInstance throws
 * until init has run.
 */
internal class MMECore private constructor(val appContext: Context) {
    val storage = SecurePreferencesImpl(appContext)
    val crypto = CryptoService(storage)
    val ids = DeviceIds(appContext)
    val serializer = JsonSerializationService()
    val entitlementsService = EntitlementsService { storage.getString(ColorBoxes.COLORBOX_GREY, "entitlement.${it.name}") }

    companion object {
        @Volatile
        private var instance: MMECore? = null

        @JvmStatic
        fun getInstance(): MMECore = instance ?: throw IllegalStateException("SDK_NOT_INITIALIZED")

        fun isStarted(): Boolean = instance != null

        /** Starts the core once for the application; a new application (a new process) gets a new core. */
        @Synchronized
        fun init(context: Context): MMECore = instance?.takeIf { it.appContext === context.applicationContext }
            ?: MMECore(context.applicationContext).also { instance = it }
    }
}
