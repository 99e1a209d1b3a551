package com.dranebex.core.models

/** Outcome of an SDK call: the data, the failure, or still loading. */
sealed class KusResult<out T> {
    data class Success<out T>(val data: T) : KusResult<T>()
    data class Error(val exception: Exception?) : KusResult<Nothing>()
    object Loading : KusResult<Nothing>()

    val dataOrNull: T?
        get() = (this as? Success)?.data
}
