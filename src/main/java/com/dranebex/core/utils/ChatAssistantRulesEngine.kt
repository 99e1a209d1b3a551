package com.dranebex.core.utils

import com.dranebex.core.models.KusAssistantRule
import com.dranebex.core.models.KusCustomer

/** Picks the first assistant rule whose conditions all hold for the customer (email, externalId or a custom attribute). */
class ChatAssistantRulesEngine {
    fun getFirstMatchingAssistantRule(customer: KusCustomer?, rules: List<KusAssistantRule>): KusAssistantRule? =
        rules.firstOrNull { rule ->
            rule.conditions.orEmpty().all { condition ->
                val actual = when (condition.attribute) {
                    "email" -> customer?.email
                    "externalId" -> customer?.externalId
                    else -> customer?.custom?.get(condition.attribute)?.toString()
                }
                actual == condition.value
            }
        }
}
