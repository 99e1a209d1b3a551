/*
 * Declares the contract for automation metadata: a paged metadata fetch, a settable AI automation
 * id, and lookups for AI agent info and its initial message.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusAutomationMetadataResponse
import com.dranebex.core.models.KusResult

interface KusAutomationMetadataRepository {
    suspend fun getAutomationMetadata(page: Int, pageSize: Int): KusResult<KusAutomationMetadataResponse>
    fun setAiAutomationId(aiAutomationId: String?)
    fun getAiAgentInfo(): KusResult<KusAiAgentInfo>
    suspend fun getAiAgentInitialMessage(): KusResult<String?>
}
