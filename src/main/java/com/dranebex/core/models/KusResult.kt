package com.dranebex.core.models

/** Outcome of an SDK call: the data, the failure, or still loading. */
sealed class KusResult<out T> {
    data class Success<out T>(val data: T) : KusResult<T>()
    data class Error(val exception: Exception?) : KusResult<Nothing>()
    object Loading : KusResult<Nothing>()

    val dataOrNull: T?
        get() = (this as? Success)?.data
}

/** The block's value as Success, or what it threw as Error. */
internal inline fun <T> kusResult(block: () -> T): KusResult<T> = try {
    KusResult.Success(block())
} catch (e: Exception) {
    KusResult.Error(e)
}
