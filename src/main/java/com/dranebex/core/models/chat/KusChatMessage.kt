/*
 * Holds one chat message as parsed by Moshi; the Kus qualifier annotations mark the date fields
 * for special conversion to Long, and the @Transient fields are skipped by the generated adapter.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusDate
import com.dranebex.core.adapters.moshi.KusFirstRead
import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonClass
import kotlin.jvm.Transient

@JsonClass(generateAdapter = true)
data class KusChatMessage (
    var id: String = "",
    val trackingId: String? = null,
    val body: String?,
    val direction: KusChatMessageDirection,
    val directionType: String?,
    @KusDate
    val createdAt: Long = 0L,
    val truncated: Boolean? = false,
    @KusOptionalDate
    val importedAt: Long? = 0L,
    @Transient
    var conversationId: String = "",
    @Transient
    var sentById: String? = null,
    @Transient
    var sentByUser: KusUser? = null,
    @Transient
    val campaignId: String? = "",
    var attachmentIds: List<String>? = null,
    @Transient
    var attachments: List<KusChatAttachment>? = null,
    var rawJson: Any? = null,
    @Transient
    var pubnubTimetoken: Long? = 0L,
    @KusFirstRead
    val firstRead: Long? = null,
    var template: KusMessageTemplate?,
    var meta: KusMessageMetaData?,
    val lang: String?,
    @Transient
    var isFromRecovery: Boolean = false
) {
    /**
     * Reads the message meta first and falls back to the template meta only when that gives null;
     * false if both are null. Example: meta null and template meta true gives true.
     */
    val isAiResponse: Boolean
        get() = meta?.isAiResponse ?: (template?.meta?.isAiResponse ?: false)
}
