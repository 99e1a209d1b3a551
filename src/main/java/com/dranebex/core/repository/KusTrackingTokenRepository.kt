/*
 * Holds one in-memory identity that can be replaced whole, cleared, or have only its customer id
 * changed.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusIdentifiedCustomer

/** The tracking identity of this app session, kept in memory. */
class KusTrackingTokenRepository {
    @Volatile
    private var token: KusIdentifiedCustomer? = null

    fun getToken(): KusIdentifiedCustomer? = token

    fun getCustomerId(): String? = token?.customerId

    fun setCustomerId(customerId: String) {
        // With no identity yet, starts from an empty one; otherwise keeps every other field and
        // swaps in the new id.
        token = (token ?: KusIdentifiedCustomer()).copy(customerId = customerId)
    }

    fun updateTokenWithCustomer(customer: KusIdentifiedCustomer) {
        token = customer
    }

    fun clear() {
        token = null
    }
}
