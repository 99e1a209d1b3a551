/*
 * Plain models of the chat API: chat settings with assistant rules, business schedules, the
 * customer and its tracking identity, automation metadata and the JSON:API relationship frame. Two
 * models carry logic: KusChatSetting resolves which assistant to use from the SDK options, and
 * KusSchedule tells whether a moment falls within opening hours.
 */
package com.dranebex.core.models

import com.dranebex.core.DranebexCore
import com.dranebex.core.models.chat.KusActiveAssistant
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

enum class KusChatAvailability { KUS_ONLINE, KUS_OFFLINE, KUS_DISABLED }

/** The org's (or brand's) chat settings. The active-assistant option of DranebexCore wins over the org default. */
data class KusChatSetting(
    val enabled: Boolean = true,
    val scheduleId: String? = null,
    val brand: String? = null,
    val activeAssistant: String? = null,
    val showAllBrandsHistory: Boolean? = null,
    val assistantRules: List<KusAssistantRule>? = null,
    val showTypingIndicatorWeb: Boolean? = null,
    val showTypingIndicatorCustomerWeb: Boolean? = null,
) {
    /**
     * Example: options WithId("a1") give "a1"; OrgDefault(null) with activeAssistant "a2" gives
     * "a2". None or AiAgent give null even when the org sets an assistant, and with no options at
     * all the result falls back to activeAssistant.
     */
    fun assistantId(): String? = when (val option = DranebexCore.dranebexOptions?.chatActiveAssistant) {
        is KusActiveAssistant.WithId -> option.id
        is KusActiveAssistant.OrgDefault -> option.id ?: activeAssistant
        KusActiveAssistant.None, KusActiveAssistant.AiAgent -> null
        null -> activeAssistant
    }

    fun brandId(): String? = brand

    fun showAllBrandsConversationHistory(): Boolean? = showAllBrandsHistory
}

/** A rule matches a customer when every condition's attribute has the given value. */
data class KusAssistantRule(
    val id: String? = null,
    val aiAutomationId: String? = null,
    val conditions: List<KusRuleCondition>? = null,
    val actions: List<KusRuleAction>? = null,
) {
    val hasAiAutomationId: Boolean
        get() = aiAutomationId != null
}

/**
 * Conditions compare an attribute with an optional value. A rule's actions carry an input that may
 * name a pending assistant and a dialog to start with.
 */
data class KusRuleCondition(val attribute: String, val value: String? = null)
data class KusRuleAction(val input: KusRuleActionInput? = null)
data class KusRuleActionInput(val pendingAssistant: KusPendingAssistant? = null)
data class KusPendingAssistant(val assistant: String? = null, val startDialog: String? = null)

/** Opening hours per ISO day of week (1 = Monday), "HH:mm" to "HH:mm" in the schedule's time zone. */
data class KusSchedule(
    val id: String? = null,
    val timezone: String = "UTC",
    val hours: List<KusScheduleHours> = emptyList(),
) {
    /**
     * Converts now to the schedule's zone and matches the ISO day number (1 Monday to 7 Sunday);
     * from is inclusive and to is exclusive. Example: UTC, day 1, 09:00 to 17:00 means Monday
     * 09:00 is open, Monday 17:00 is closed and Tuesday 10:00 is closed. An unknown zone id or an
     * unparsable time throws.
     */
    fun isOpen(now: Instant = Instant.now()): Boolean {
        val local = now.atZone(ZoneId.of(timezone))
        val time = local.toLocalTime()
        // "24:00" is checked as text before any parsing, since LocalTime cannot parse it; it keeps
        // the slot open to the end of the day.
        return hours.any { it.day == local.dayOfWeek.value &&
            !time.isBefore(LocalTime.parse(it.from)) && (it.to == "24:00" || time.isBefore(LocalTime.parse(it.to))) }
    }
}

data class KusScheduleHours(val day: Int, val from: String, val to: String)

/** The tracking identity: anonymous until a login verifies it. */
data class KusIdentifiedCustomer(
    val token: String? = null,
    val customerId: String? = null,
    val email: String? = null,
    val externalId: String? = null,
    val verified: Boolean = false,
)

data class KusCustomer(
    val id: String,
    val email: String? = null,
    val externalId: String? = null,
    val custom: Map<String, Any?>? = null,
)

/**
 * Parsed directly rather than through an envelope, its data list being part of the model. Each
 * entry may name a live automation, its machine user and proactive chat messages.
 */
data class KusAutomationMetadataResponse(val data: List<KusAutomationMetadata>? = null)
data class KusAutomationMetadata(val attributes: KusAutomationAttributes? = null)
data class KusAutomationAttributes(
    val liveAutomationId: String? = null,
    val machineUser: KusMachineUser? = null,
    val proactive: KusProactive? = null,
)
data class KusProactive(val chat: KusProactiveChat? = null)
data class KusProactiveChat(val messages: List<KusProactiveMessage>? = null)
data class KusProactiveMessage(
    val direction: String? = null,
    val directionType: String? = null,
    val body: String? = null,
    val meta: KusProactiveMeta? = null,
)
data class KusProactiveMeta(val template: KusProactiveTemplate? = null)
data class KusProactiveTemplate(val body: String? = null)
data class KusMachineUser(val id: String? = null, val displayName: String? = null)

/** The JSON:API frame of a server object, read for its relationships. */
data class KusObjectBaseModel(val data: KusObjectData? = null)
/**
 * Only the customer relationship is read: data.relationships.customer.data gives the related
 * object's id and type.
 */
data class KusObjectData(val id: String? = null, val relationships: KusRelationships? = null)
data class KusRelationships(val customer: KusRelationship? = null)
data class KusRelationship(val data: KusObjectRef? = null)
data class KusObjectRef(val id: String? = null, val type: String? = null)
