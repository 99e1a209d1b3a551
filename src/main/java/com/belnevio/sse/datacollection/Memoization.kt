/*
 * Factory helpers that wrap an initializer in MemoizedEvaluation, or in its suspendable
 * counterpart for suspending initializers.
 */
package com.belnevio.sse.datacollection

fun <T : Any?> lazyMemoizedEval(initializer: () -> T) = MemoizedEvaluation(
    initializer = initializer,
)

fun <T : Any?> lazyMemoizedEvalSuspendable(initializer: suspend () -> T) =
    MemoizedEvaluationSuspendable(
        initializer = initializer,
    )
