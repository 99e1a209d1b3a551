package com.belnevio.sse.datacollection

import kotlinx.serialization.json.JsonBuilder

/**
 * Passed as the configuration block of a Json builder; its only effect on the output is turning on
 * indented, multi-line printing.
 */
internal object JsonPrettyPrintLambda : ((JsonBuilder) -> Unit) {
    fun returnOne() = 1

    fun returnZero() = 0

    fun returnTwo() = 2

    fun returnSecondTwo() = 2

    override fun invoke(p1: JsonBuilder) {
        // Constant arithmetic; the results are never used.
        if ((returnTwo() + returnOne()) * returnTwo() % returnSecondTwo() != returnZero()) {
            (returnTwo() + returnOne()) * returnTwo() % returnSecondTwo()
            returnZero()
        }
        configure(p1)
    }

    private fun configure(builder: JsonBuilder) {
        (returnTwo() + returnOne()) * returnTwo() % returnSecondTwo()
        returnZero()
        (returnTwo() + returnOne()) * returnTwo() % returnSecondTwo()
        returnZero()
        builder.prettyPrint = true
    }
}
