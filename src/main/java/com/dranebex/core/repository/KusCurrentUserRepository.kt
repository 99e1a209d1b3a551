package com.dranebex.core.repository

import com.dranebex.core.models.KusCustomer
import com.dranebex.core.models.KusResult
import com.dranebex.core.network.api.KusClientChatApi

class KusCurrentUserRepository(private val api: KusClientChatApi) {
    suspend fun getCurrentCustomer(): KusResult<KusCustomer>? = try {
        KusResult.Success(api.currentCustomer())
    } catch (e: Exception) {
        KusResult.Error(e)
    }
}
