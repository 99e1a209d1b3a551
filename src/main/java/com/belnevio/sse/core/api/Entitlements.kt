package com.belnevio.sse.core.api

/** Features the integrator may be entitled to. */
enum class Entitlements {
    GDIS
}

/** The entitlements granted to this integration, as stored in grey; one not stored takes the caller's default. */
internal class EntitlementsService(private val granted: (Entitlements) -> String?) {
    fun hasEntitlement(entitlement: Entitlements, default: Boolean): Boolean =
        granted(entitlement)?.toBoolean() ?: default
}
