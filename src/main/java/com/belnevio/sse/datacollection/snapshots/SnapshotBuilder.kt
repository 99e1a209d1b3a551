/*
 * Builds one JSON object per snapshot. formJson hands the block a session that exposes the
 * collected results and a failures list, runs the block, and then writes any failures it gathered.
 */
package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.datacollection.providers.CollectionResult
import com.belnevio.sse.datacollection.providers.DataCollectionResults
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

/**
 * Forms one JSON object from collected results; the block writes the values, and what could not be
 * collected goes under "failures".
 */
internal class SnapshotBuilder(private val results: DataCollectionResults) {
    class SnapshotFailure(val attribute: String, val result: CollectionResult)

    /**
     * An inner class, so each session reads the results of the builder that made it.
     */
    inner class SnapshotUtilSession(val json: JsonObjectBuilder) {
        val results: DataCollectionResults get() = this@SnapshotBuilder.results
        val failures = ArrayList<SnapshotFailure>()
    }

    /**
     * The block runs first, so failures it adds end up in the same object. "failures" is written
     * after all values, and only when at least one failure exists.
     */
    fun formJson(block: (SnapshotUtilSession) -> Unit): JsonObject = buildJsonObject {
        val session = SnapshotUtilSession(this)
        block(session)
        if (session.failures.isNotEmpty()) {
            putJsonArray("failures", FailuresArrayWriter(session))
        }
    }
}
