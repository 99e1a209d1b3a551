/*
 * Loads automation metadata from the chat API and keeps the AI agent's first proactive message for
 * the session. All state lives in one mutable KusAiAgentInfo instance. setAiAutomationId writes
 * the id, and getAiAgentInitialMessage reads that id when it searches a fetched page. After the
 * first message or failure is stored, later calls return it with no new request.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusAutomationMetadataResponse
import com.dranebex.core.models.KusMachineUser
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.utils.log.KusLog

class KusAutomationMetadataRepositoryImpl(
    private val clientChatApi: KusClientChatApi,
) : KusAutomationMetadataRepository {

    /**
     * getAiAgentInfo returns this same instance and does not copy it, so callers see every later
     * change made here.
     */
    private var aiAgentInfo: KusAiAgentInfo = KusAiAgentInfo()
    override suspend fun getAutomationMetadata(
        page: Int,
        pageSize: Int,
    ): KusResult<KusAutomationMetadataResponse> {
        // Any exception from the API call comes back as KusResult.Error and is never rethrown.
        return try {
            val response = clientChatApi.getAutomationMetadata(page, pageSize)
            KusResult.Success(response)
        } catch (e: Exception) {
            KusResult.Error(e)
        }
    }

    override fun setAiAutomationId(aiAutomationId: String?) {
        aiAgentInfo.aiAutomationId = aiAutomationId
    }

    override fun getAiAgentInfo(): KusResult<KusAiAgentInfo> {
        return KusResult.Success(aiAgentInfo)
    }

    override suspend fun getAiAgentInitialMessage(): KusResult<String?> {
        // A stored message or a stored exception ends the lookup. After a failure, null is
        // returned for the rest of the session, even if the id changes.
        if(aiAgentInfo.exception != null || aiAgentInfo.proactiveMessage != null)
            return KusResult.Success(aiAgentInfo.proactiveMessage)

        return try {
            // Only page 1, up to 100 entries, is searched.
            val result = getAutomationMetadata(1, 100)

            if (result is KusResult.Success) {
                val proactiveMessage = extractProactiveMessage(result.data)

                if (proactiveMessage != null) {
                    setProactiveMessageSuccessState(proactiveMessage)
                    KusLog.kusLogInfo("Proactive message fetched and cached for session: '$proactiveMessage'")
                    KusResult.Success(proactiveMessage)
                } else {
                    val exception = Exception("No proactive message available from automation metadata")
                    setProactiveMessageErrorState(exception)
                    KusLog.kusLogInfo("No proactive message available from automation metadata")
                    KusResult.Success(null)
                }
            } else {
                val exception = Exception("Error fetching proactive message from automation metadata")
                setProactiveMessageErrorState(exception)
                KusLog.kusLogInfo("No proactive message available from provider")
                KusResult.Success(null)
            }
        } catch (e: Exception) {
            setProactiveMessageErrorState(e)
            KusLog.kusLogError("Error fetching proactive message: ${e.message}")
            KusResult.Error(e)
        }
    }

    private fun setProactiveMessageErrorState(exception: Exception?) {
        aiAgentInfo.apply {
            proactiveMessage = null
            this.exception = exception
        }
    }

    private fun setProactiveMessageSuccessState(proactiveMessage: String?) {
        aiAgentInfo.apply {
            this.proactiveMessage = proactiveMessage
            this.exception = null
        }
    }

    private fun extractProactiveMessage(response: KusAutomationMetadataResponse): String? {
        // The match needs a liveAutomationId equal to the stored id, including null equal to null,
        // and a non-empty proactive chat message list.
        val aiAutomationMetadata =
            response.data?.firstOrNull { it.attributes?.liveAutomationId == aiAgentInfo.aiAutomationId && it.attributes?.proactive?.chat?.messages?.isNotEmpty() == true }

        // This runs even when nothing matches, so the agent user is cleared to null.
        aiAgentInfo.apply { aiAgentUser = KusAiAgentUtil.convertKusMachineUserToKusUser(aiAutomationMetadata?.attributes?.machineUser) }

        // The message must have direction "out" and directionType "initial-out". Its template body
        // is used first, and its plain body only when the template body is null.
        return aiAutomationMetadata?.attributes?.proactive?.chat?.messages?.firstOrNull {
            it.direction == "out" && it.directionType == "initial-out"
        }?.let { firstInitialOutMessage -> firstInitialOutMessage.meta?.template?.body ?: firstInitialOutMessage.body }
    }

    companion object KusAiAgentUtil {
        const val AI_PREFIX = "ai_"

        fun convertKusMachineUserToKusUser(aiAgentUser: KusMachineUser?): KusUser? {
            return aiAgentUser?.let {
                // The id is kept as it is. Only the display name is stripped of the prefix.
                KusUser(it.id, displayName = getFormattedDisplayName(it.displayName))
            }
        }

        fun getFormattedDisplayName(displayName: String?): String? {
            // The check ignores case, so "AI_Helper" becomes "Helper".
            return if (displayName?.lowercase()?.startsWith(AI_PREFIX) == true) displayName.substring(AI_PREFIX.length) else displayName
        }
    }
}
