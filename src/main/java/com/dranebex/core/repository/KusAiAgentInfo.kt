/*
 * Holds the session's AI agent state: the automation id, the agent user, the cached proactive
 * message, and the failure that stopped its fetch.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.chat.KusUser

data class KusAiAgentInfo(
    var aiAutomationId: String? = null,
    var aiAgentUser: KusUser? = null,
    var proactiveMessage: String? = null,
    var exception: Exception? = null
)
