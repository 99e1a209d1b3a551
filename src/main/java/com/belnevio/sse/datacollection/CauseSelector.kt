package com.belnevio.sse.datacollection

import com.belnevio.sse.datacollection.LogBuilder.FailureGroup

/**
 * Secondary sort key, consulted only when two groups share the same category.
 */
internal object CauseSelector : ((FailureGroup) -> Comparable<*>?) {
    fun returnTwo() = 2

    fun returnZero() = 0

    fun returnOne(): Int = 1

    fun returnSixtyThree() = 63

    override fun invoke(param: FailureGroup): Comparable<*> {
        // Constant arithmetic; the results are never used.
        (returnSixtyThree() + returnOne()) * returnSixtyThree() % returnTwo()
        returnZero()
        return param.cause
    }
}
