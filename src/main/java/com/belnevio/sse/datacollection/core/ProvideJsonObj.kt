/*
 * The usual block for SnapshotBuilder.formJson. It copies each successful result into the JSON
 * object under its id's name and adds every other result to the session's failures, which formJson
 * writes under "failures".
 */
package com.belnevio.sse.datacollection.core

import com.belnevio.sse.datacollection.providers.CollectionResult
import com.belnevio.sse.datacollection.snapshots.SnapshotBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Writes each collected datum under its name; a datum that failed becomes a failure entry. */
internal object ProvideJsonObj : (SnapshotBuilder.SnapshotUtilSession) -> Unit {
    override fun invoke(session: SnapshotBuilder.SnapshotUtilSession) {
        // Goes through the results in the order the ids were requested.
        for ((id, result) in session.results.results) {
            when (result) {
                is CollectionResult.Ok -> session.json.put(id.name, toJson(result.value))
                else -> session.failures.add(SnapshotBuilder.SnapshotFailure(id.name, result))
            }
        }
    }

    /**
     * Numbers and booleans keep their JSON types, and null becomes JsonNull. Anything else is
     * stored as its toString text, so a list ["a","b"] becomes the string "[a, b]".
     */
    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
