package com.belnevio.sse.datacollection.providers

import com.belnevio.sse.logging.Bio
import kotlin.collections.LinkedHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Central class for managing data collection from DataProviders.
 */
class DataManager {

    /**
     * Represents a registered DataProvider
     */
    internal data class ProviderRegistration(
        val provider: DataProvider
    ) {
        val mutex = Mutex()
    }

    /**
     * Both nullable and non-null forms are listed because typeOf<String?>() is not equal to
     * typeOf<String>().
     */
    companion object {
        val typeString: KType = typeOf<String>()
        val typeStringNullable: KType = typeOf<String?>()
        val typeInt: KType = typeOf<Int>()
        val typeIntNullable: KType = typeOf<Int?>()
        val typeLong: KType = typeOf<Long>()
        val typeLongNullable: KType = typeOf<Long?>()
        val typeBoolean: KType = typeOf<Boolean>()
        val typeBooleanNullable: KType = typeOf<Boolean?>()
    }

    /**
     * Registered [DataProvider]s for collecting data
     */
    internal val registrations = ArrayList<ProviderRegistration>()

    /**
     * Mapping of a datum to the [DataProvider] which provides it, primarily for quickly looking up
     * the provider which provides a particular datum.
     */
    private val providerMapping = LinkedHashMap<DataIdentifier<*>, ProviderRegistration>()

    /**
     * [Mutex] guarding access to [registrations], [providerMapping] and [evaluations].
     */
    private val registryMutex = Mutex()

    /**
     * The most recently collected value for each [DataIdentifier] in [providerMapping].
     */
    private val evaluations = LinkedHashMap<DataIdentifier<*>, CollectionResult>()

    /**
     * Searches [registrations] for an instance of [clazz] and returns it.
     *
     * @param clazz The type of provider to check for.
     *
     * @return The first matching [DataProvider], or `null`.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : DataProvider> findProvider(clazz: KClass<T>): T? {
        // Returns the earliest registered match, since registrations only ever append.
        return registryMutex.withLock {
            registrations.firstOrNull {
                clazz.isInstance(it.provider)
            }?.provider as T?
        }
    }

    /**
     * Retrieves data from the DataProviders which provide the specified [ids].
     *
     * This will call [DataProvider.provide] for all [ids] which have not been evaluated or which
     * were [invalidate]d since their last evaluation.
     *
     * @param ids Identifiers of data to evaluate.
     */
    internal suspend fun getData(ids: List<DataIdentifier<*>>): DataCollectionResults {
        return withContext(Dispatchers.Default) {
            // Cached values are snapshotted under the lock. Providers are then called without
            // holding it, so registration and invalidation are not blocked by slow providers.
            val cachedValues = registryMutex.withLock {
                evaluations.asSequence().filter {
                    it.key in ids
                }.map {
                    it.toPair()
                }.toList()
            }

            val cachedIds = cachedValues.map { it.first }

            // Ids are grouped by their provider so that each provider is visited by exactly one
            // coroutine.
            val idsToGet = LinkedHashMap<ProviderRegistration?, ArrayList<DataIdentifier<*>>>()
            for (id in ids) {
                if (id in cachedIds) {
                    //Already cached, nothing to collect.
                } else {
                    val providerRegistration = registryMutex.withLock { providerMapping[id] }
                    idsToGet
                        .getOrPut(providerRegistration) { arrayListOf() }
                        .add(id)
                }
            }

            //Pull down all the data we don't have from the providers in parallel
            val newValues = coroutineScope {
                // Providers run concurrently, but the ids of one provider are collected one after
                // another, in request order.
                idsToGet.map { (registration, ids) ->
                    async {
                        // An id with no registered provider is grouped under a null key, so this
                        // throws IllegalArgumentException. It is outside collectFromProvider's
                        // try, so it fails the whole getData call and cancels the other providers'
                        // coroutines.
                        collectFromProvider(ids, requireNotNull(registration).provider)
                    }
                }.awaitAll().flatten()
            }


            registryMutex.withLock {
                //Cache all the data we just pulled down.
                evaluations.putAll(newValues)
            }

            // Results list cached values first, in cache insertion order, then new values grouped
            // by provider. This is not necessarily the order of ids.
            DataCollectionResults(cachedValues + newValues)
        }
    }

    /**
     * Flushes all cached [CollectionResult]s.
     */
    suspend fun invalidate() {
        registryMutex.withLock {
            withContext(Dispatchers.Default) {
                evaluations.clear()
            }
            evaluations.clear()
        }
    }

    /**
     * Adds all [DataProvider]s in the list of [providers] to the known [registrations] and makes
     * their [DataProvider.dataProvided] available to [getData].
     */
    suspend fun registerProviders(providers: List<DataProvider>) {
        registryMutex.withLock {
            providers.forEach {
                val registration = ProviderRegistration(it)
                registrations.add(registration)
                for (id in it.getDataProvided()) {
                    // If two providers declare the same id, the later registration wins the
                    // mapping. The earlier provider remains in registrations.
                    providerMapping[id] = registration
                }
            }
        }
    }


    /**
     * Calls [DataProvider.provide] of [provider] for each of the [DataIdentifier]s, returning a
     * List of [Pair] of [DataIdentifier] and the [CollectionResult] of evaluating it.
     */
    internal suspend fun collectFromProvider(
        idsFromProvider: List<DataIdentifier<*>>,
        provider: DataProvider
    ): List<Pair<DataIdentifier<*>, CollectionResult>> {

        //If the return type is the same as the requested type or if the requested type is Nullable
        //and the return is null, return the collected result. If the types are different, attempt
        //to coerce the return into the requested type. If that does not make sense or is not
        //possible, throw IllegalStateException

        return idsFromProvider.map { datumId ->

            val mappedResult = try {
                // A CollectionResult is passed through as is, with no type check or coercion. An
                // Exception that is returned, not thrown, becomes a generalError.
                when (val collected = provider.provide(datumId)) {
                    is CollectionResult -> {
                        collected
                    }

                    is Exception -> {
                        CollectionResult.Companion.generalError(collected)
                    }

                    null -> {
                        // A null is only accepted when the identifier's type is nullable, e.g.
                        // typeOf<String?>(). For typeOf<String>() it is an error.
                        if (datumId.type.isMarkedNullable) {
                            CollectionResult.Companion.ok(null)
                        } else {
                            error(
                                "DataProvider ${provider::class} produced a `null` value for for datum $datumId, which cannot be null."
                            )
                        }
                    }

                    else -> {
                        // KType equality decides the coercion. Types not listed in the companion
                        // fall through to the else branch uncoerced.
                        val coerced = when (datumId.type) {
                            typeString, typeStringNullable -> {
                                if (collected is String) {
                                    collected
                                } else {
                                    Bio.w("DataProvider ${provider::class} produced a ${collected::class} ($collected) when a ${String::class} was required. Attempting coercion.")
                                    // Any value becomes its string form, e.g. 42 becomes "42".
                                    collected.toString()
                                }
                            }

                            typeInt, typeIntNullable -> {
                                if (collected is Int) {
                                    collected
                                } else {
                                    Bio.w("DataProvider ${provider::class} produced a ${collected::class} ($collected) when a ${Int::class} was required. Attempting coercion.")
                                    // A String must parse as a whole Int: "12" gives 12, while
                                    // "abc" or "1.5" throw NumberFormatException.
                                    when (collected) {
                                        is String -> collected.toInt()
                                        is Long -> {
                                            check(collected in Int.MIN_VALUE..Int.MAX_VALUE)
                                            collected.toInt()
                                        }

                                        is Float -> {
                                            check(collected < Int.MAX_VALUE)
                                            // Float to Int truncates toward zero, e.g. 3.9f gives
                                            // 3.
                                            collected.toInt()
                                        }

                                        is Double -> {
                                            check(collected <= Int.MAX_VALUE)
                                            collected.toInt()
                                        }

                                        else -> error(
                                            "For $datumId, DataProvider ${provider::class} produced a ${collected::class} value ($collected) when an ${Int::class} was required. Coercion is not possible."
                                        )
                                    }
                                }
                            }

                            typeLong, typeLongNullable -> {
                                if (collected is Long) {
                                    collected
                                } else {
                                    Bio.w("DataProvider ${provider::class} produced a ${collected::class} value ($collected) when a ${Long::class} was required. Attempting coercion.")
                                    when (collected) {
                                        is String -> {
                                            collected.toLong()
                                        }

                                        is Int -> {
                                            collected.toLong()
                                        }

                                        is Float -> {
                                            // Floating values truncate toward zero, e.g. 2.7 gives
                                            // 2L.
                                            collected.toLong()
                                        }

                                        is Double -> {
                                            collected.toLong()
                                        }

                                        else -> error(
                                            "For $datumId, DataProvider ${provider::class} produced a ${collected::class} value when an ${Long::class} was required. Coercion is not possible."
                                        )
                                    }
                                }
                            }

                            typeBoolean, typeBooleanNullable -> {
                                if (collected is Boolean) {
                                    collected
                                } else {
                                    Bio.w("DataProvider ${provider::class} produced a ${collected::class} value ($collected) when a ${Boolean::class} was required. Attempting coercion.")
                                    when (collected) {
                                        is String -> {
                                            // Only the exact strings "true" and "false" are
                                            // accepted. "True" or "1" throw
                                            // IllegalArgumentException.
                                            collected.toBooleanStrict()
                                        }

                                        else -> error(
                                            "For $datumId, DataProvider ${provider::class} produced a ${collected::class} value when an ${Boolean::class} was required. Coercion is not possible."
                                        )
                                    }
                                }
                            }

                            else -> {
                                collected
                            }
                        }
                        CollectionResult.Companion.ok(coerced)
                    }

                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Any other failure for one datum, including check, error, NumberFormatException or
                // a provider exception, becomes a generalError result for that datum only. The
                // remaining ids are still collected.
                CollectionResult.generalError(t)
            }

            datumId to mappedResult
        }
    }
}
