/*
 * Wraps the chat API: login and describeCustomer turn calls into results, while getUser serves
 * agents from an in-memory cache that fills on first request and is emptied by clear.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kusResult
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.api.KusClientChatApi
import java.util.concurrent.ConcurrentHashMap

/** The customer's login and attributes, and the agents (users) that messages name, cached by id. */
class KusUserRepository(private val api: KusClientChatApi) {
    private val users = ConcurrentHashMap<String, KusUser>()

    suspend fun login(jwtToken: String): KusResult<KusIdentifiedCustomer> = kusResult {
        api.login(jwtToken)
    }

    suspend fun describeCustomer(describeAttributes: KusCustomerDescribeAttributes): KusResult<Boolean> = kusResult {
        api.describeCustomer(describeAttributes)
        // The API call's own value is dropped; reaching this line means the call did not throw,
        // and that is reported as true.
        true
    }

    /**
     * A cached id skips the network; on a miss, the fetched user is stored under its id.
     */
    suspend fun getUser(id: String): KusUser = users[id] ?: api.user(id).also { users[id] = it }

    fun clear() {
        users.clear()
    }
}
