/*
 * Exposes one shared Context event; every subscriber receives the Context passed when it is
 * invoked.
 */
package com.belnevio.sse.core.events

import android.content.Context

object SdkLifecycleEvents {
    private val appContextEvent = Event<Context>()

    val onAppContextSet: Event<Context>
        get() {
            return appContextEvent
        }

}
