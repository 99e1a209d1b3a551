package com.dranebex.core

import android.util.Base64
import com.dranebex.core.exception.KusApplicationException
import org.json.JSONObject

/** The org an API key belongs to. */
data class KusOrgInfo(val orgId: String, val orgName: String, val podName: String?)

internal object DranebexCoreManager {
    fun kbHostDomain(): String = "kb"

    /** An API key is header.payload.signature; its base64url payload names the org: {org, orgName, pod}. */
    fun verifyApiKeyAndGetOrgInfo(apiKey: String): KusOrgInfo {
        val payload = apiKey.split('.').takeIf { it.size == 3 }?.get(1)
            ?: throw KusApplicationException("Malformed API key")
        return try {
            val json = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
            KusOrgInfo(json.getString("org"), json.getString("orgName"), json.optString("pod").ifEmpty { null })
        } catch (e: Exception) {
            throw KusApplicationException("Invalid API key: ${e.message}")
        }
    }
}
