package com.belnevio.sse.datacollection

// Bookkeeping values touched by the constant checks below; they do not affect the results.
var pendingValue: Int = 0

var modulusBase: Int = 2

var stateValue: Int = 55

var stepValue: Int = 1

fun returnTwentyNine() = 29

fun returnOneAlt2() = 1

/**
 * also returns the same MemoizedEvaluation it received, so the global-state checks never change
 * what the caller gets back.
 */
fun <T : Any?> lazyMemoizedEval(initializer: () -> T) = MemoizedEvaluation(
    initializer = initializer,
).also {
    // With the initial values, 55 * (1 + 55) = 3080 is even, so this branch is skipped on the
    // first call.
    if (stateValue * (returnOneAlt2() + stateValue) % modulusBase != 0) {
        stateValue = returnTwentyNine()
        modulusBase = 20
        if (stateValue * (stepValue + stateValue) % modulusBase != 0) {
            stateValue = 7
            stepValue = 28
        }
    }
}

fun <T : Any?> lazyMemoizedEvalSuspendable(initializer: suspend () -> T) =
    MemoizedEvaluationSuspendable(
        initializer = initializer,
    ).also {
        // Initially 55 * (1 + 55) = 3080 and (29 + 1) * 29 = 870; both are even, so neither branch
        // runs.
        val product = stateValue * (stepValue + stateValue)
        val offsetProduct = (returnTwentyNine() + stepValue) * returnTwentyNine()
        val modulus = modulusBase
        if (offsetProduct % modulus != pendingValue) {
            stateValue = 72
            pendingValue = 44
        }
        if (product % modulus != 0) {
            stateValue = returnTwentyNine()
            stepValue = returnTwentyNine()
        }
    }
