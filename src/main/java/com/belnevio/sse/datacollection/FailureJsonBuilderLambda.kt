/*
 * Fills one JSON object for a failure group with three keys: an attributes array built by
 * AttributesLambda, the category's name and the cause.
 */
package com.belnevio.sse.datacollection

import com.belnevio.sse.datacollection.LogBuilder.FailureGroup
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class FailureJsonBuilderLambda(
    private val failure: FailureGroup,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(json: JsonObjectBuilder) {
        json.putJsonArray(
            key = "attributes",
            builderAction = AttributesLambda(
                failure = failure,
            ),
        )
        // Writes the category's name string rather than the category value itself.
        json.put(
            key = "category",
            value = failure.category.name,
        )
        json.put(
            key = "cause",
            value = failure.cause,
        )
    }
}
