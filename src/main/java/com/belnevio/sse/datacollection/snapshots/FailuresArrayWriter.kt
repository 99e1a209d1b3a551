package com.belnevio.sse.datacollection.snapshots

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put

/** Adds one JSON object per failure of [session] to the receiver array, in the format below.
 *
 * [
 *    {
 *         "attribute": "<SnapshotFailure.attribute>",
 *         "cause": "<SnapshotFailure.result.toString()>"
 *    }
 * ]
 *
 * If the collection of failures is empty nothing is added.
 */
internal class FailuresArrayWriter(
    private val session: SnapshotBuilder.SnapshotUtilSession
) : (JsonArrayBuilder) -> Unit {
    /**
     * Being a (JsonArrayBuilder) -> Unit, an instance can be passed directly as a JSON array
     * builder block.
     */
    override fun invoke(receiver: JsonArrayBuilder): Unit = receiver.run {
        // Entries keep the iteration order of session.failures, and duplicate failures become
        // separate objects.
        for (failure in session.failures) {
            addJsonObject {
                put("attribute", failure.attribute)
                put("cause", failure.result.toString())
            }
        }
    }
}
