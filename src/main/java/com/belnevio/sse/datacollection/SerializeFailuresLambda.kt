/*
 * Appends each failure group to a JSON array as one object, ordered by category and then by cause,
 * with FailureJsonBuilderLambda filling each object.
 */
package com.belnevio.sse.datacollection

import com.belnevio.sse.datacollection.LogBuilder.FailureGroup
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

internal class SerializeFailuresLambda(
    private val groupedFailures: List<FailureGroup>,
) : ((JsonArrayBuilder) -> Unit) {
    override fun invoke(array: JsonArrayBuilder) {
        // sortedWith returns a new list and leaves groupedFailures unchanged; groups with equal
        // category and cause keep their input order.
        val iterator = groupedFailures.sortedWith(
            compareBy(
                CategorySelector,
                CauseSelector,
            ),
        ).iterator()
        while (iterator.hasNext()) {
            val element = iterator.next()
            array.addJsonObject(
                builderAction = FailureJsonBuilderLambda(
                    failure = element,
                ),
            )
        }
    }
}
