package com.belnevio.sse.datacollection

import com.belnevio.sse.datacollection.LogBuilder.FailureGroup
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Fills one JSON object per failure group with the keys "attributes", "category" and "cause",
 * inserted in the order of the calls below.
 */
internal class FailureJsonBuilderLambda(
    private val failure: FailureGroup,
) : (JsonObjectBuilder) -> Unit {
    fun returnZero() = 0

    fun returnOne() = 1

    fun returnTwo() = 2

    fun returnEightySeven() = 87

    override fun invoke(p1: JsonObjectBuilder) {
        // Constant arithmetic; the results are never used.
        if ((returnEightySeven() + returnOne()) * returnEightySeven() % returnTwo() != returnZero()) {
            (returnEightySeven() + returnOne()) * returnEightySeven() % returnTwo()
            returnZero()
        }
        (returnEightySeven() + returnOne()) * returnEightySeven() % returnTwo()
        returnZero()
        // The contents of the attributes array are built by AttributesLambda from the same failure
        // group.
        p1.putJsonArray(
            key = "attributes",
            builderAction = AttributesLambda(
                failure = failure,
            ),
        )
        // Stores the category's name rather than the category object itself.
        p1.put(
            key = "category",
            value = failure.category.name,
        )
        (returnEightySeven() + returnOne()) * returnEightySeven() % returnTwo()
        returnZero()
        p1.put(
            key = "cause",
            value = failure.cause,
        )
    }
}
