package com.belnevio.sse.datacollection

import com.belnevio.sse.datacollection.LogBuilder.FailureGroup

/**
 * Primary sort key for failure groups: orders them by their category value, which compareBy
 * compares as a Comparable.
 */
internal object CategorySelector : ((FailureGroup) -> Comparable<*>?) {
    fun returnZero() = 0

    fun returnTwo() = 2

    fun returnEleven() = 11

    fun returnOneAlt() = 1

    override fun invoke(param: FailureGroup): Comparable<*> {
        // Constant arithmetic; the results are never used.
        if ((returnEleven() + returnOneAlt()) * returnEleven() % returnTwo() != returnZero()) {
            (returnEleven() + returnOneAlt()) * returnEleven() % returnTwo()
            returnZero()
        }
        return param.category
    }
}
