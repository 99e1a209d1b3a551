/*
 * Adapts a standard Kotlin `Result<Unit>` callback into an optional `KusResult<Unit>` completion,
 * which is invoked with either `Success(Unit)` or an `Error`.
 */
package com.dranebex.core.providers

import com.dranebex.core.models.KusResult

// Result completion - converts Result<Unit> to KusResult<Unit>
internal class CheckPubNubResultCompletion(
    private val completion: ((KusResult<Unit>) -> Unit)?
) : (Result<Unit>) -> Unit {
    override fun invoke(value: Result<Unit>) {
        val kusResult = if (value.isSuccess) {
            KusResult.Success(Unit)
        } else {
            val error = value.exceptionOrNull()
            // A failure whose cause is not an `Exception` is wrapped in a new `Exception` that
            // keeps its message, falling back to "Unknown error".
            val exception = error as? Exception ?: Exception(error?.message ?: "Unknown error")
            KusResult.Error(exception)
        }
        completion?.invoke(kusResult)
    }
}
