package com.belnevio.sse.core.api

/** Features the integrator may be entitled to. */
enum class Entitlements {
    GDIS
}

/** The entitlements granted to this integration; none is granted unless stored as "true". */
internal class EntitlementsService(private val granted: (Entitlements) -> String?) {
    fun hasEntitlement(entitlement: Entitlements, default: Boolean): Boolean =
        granted(entitlement)?.toBoolean() ?: default
}
