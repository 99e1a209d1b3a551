package com.belnevio.sse.datacollection.providers

/** The outcome of collecting one datum: its value, or why it could not be had. */
sealed class CollectionResult {
    class Ok(val value: Any?) : CollectionResult() {
        override fun toString(): String = "ok"
    }

    class GeneralError(val error: Throwable) : CollectionResult() {
        override fun toString(): String = "${error::class.java.simpleName}: ${error.message}"
    }

    companion object {
        fun ok(value: Any?): CollectionResult = Ok(value)

        fun generalError(error: Throwable): CollectionResult = GeneralError(error)
    }
}

/** The results of one DataManager.getData call, in the order the ids were asked for. */
class DataCollectionResults(val results: List<Pair<DataIdentifier<*>, CollectionResult>>) {
    private fun resultOf(id: DataIdentifier<*>): CollectionResult? = results.firstOrNull { it.first == id }?.second

    @Suppress("UNCHECKED_CAST")
    fun <T> getOrNull(id: DataIdentifier<T>): T? = (resultOf(id) as? CollectionResult.Ok)?.value as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> getOrElse(id: DataIdentifier<T>, fallback: (CollectionResult) -> T): T =
        when (val result = resultOf(id) ?: CollectionResult.generalError(NoSuchElementException(id.name))) {
            is CollectionResult.Ok -> result.value as T
            else -> fallback(result)
        }
}

/** Something that can collect some of the data ids. */
interface DataProvider {
    fun getDataProvided(): List<DataIdentifier<*>>

    suspend fun provide(id: DataIdentifier<*>): Any?

    suspend fun invalidate()
}

/** A provider of exactly one datum. */
abstract class SingleDatumProvider<T>(private val id: DataIdentifier<T>) : DataProvider {
    abstract suspend fun provide(): T?

    override fun getDataProvided(): List<DataIdentifier<*>> = listOf(id)

    override suspend fun provide(id: DataIdentifier<*>): Any? = provide()

    override suspend fun invalidate() {}
}
