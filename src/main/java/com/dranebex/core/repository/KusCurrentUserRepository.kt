/*
 * Fetches the current customer from the REST API through kusResult on every call; nothing is
 * cached.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusCustomer
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kusResult
import com.dranebex.core.network.api.KusClientChatApi

class KusCurrentUserRepository(private val api: KusClientChatApi) {
    suspend fun getCurrentCustomer(): KusResult<KusCustomer>? = kusResult {
        api.currentCustomer()
    }
}
