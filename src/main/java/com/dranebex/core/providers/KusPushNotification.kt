package com.dranebex.core.providers

import org.json.JSONArray
import org.json.JSONObject

/** A chat push: the conversation, the sender's name and the message text. */
data class KusPushNotification(val conversationId: String?, val title: String?, val displayText: String?)

/**
 * Reads a chat push's data: "data" holds the message (relationships.session.data.id, attributes.body) and
 * "included" the sender (first entry's attributes.displayName). Null when "data" is missing or not JSON.
 */
fun Map<String, String>.asPushMessage(): KusPushNotification? = try {
    val message = JSONObject(get("data") ?: return null)
    val sender = get("included")?.let { JSONArray(it).optJSONObject(0)?.optJSONObject("attributes") }
    KusPushNotification(
        message.optJSONObject("relationships")?.optJSONObject("session")?.optJSONObject("data")?.optString("id")?.ifEmpty { null },
        sender?.optString("displayName")?.ifEmpty { null },
        message.optJSONObject("attributes")?.optString("body")?.ifEmpty { null },
    )
} catch (e: Exception) {
    null
}
