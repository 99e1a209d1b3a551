/*
 * Checks three behaviours of the SDK. DataManager range-checks values for Int identifiers, and it
 * stops asking providers once a collection is cancelled. JsonSerializationService keeps large
 * integers, and RegistrationAppObjData compares by content. Each DataManager test registers a
 * Values provider serving fixed answers.
 */
package com.belnevio.sse

import com.belnevio.sse.datacollection.providers.DataIdentifier
import com.belnevio.sse.datacollection.providers.DataManager
import com.belnevio.sse.datacollection.providers.DataProvider
import com.belnevio.sse.models.NameValuePair
import com.belnevio.sse.models.appobjectdata.RegistrationAppObjData
import com.belnevio.sse.serialization.JsonSerializationService
import kotlin.reflect.typeOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device-security SDK's data collection and serialization, under the logs and registrations it sends. */
@RunWith(RobolectricTestRunner::class)
class DataAndSerializationTest {
    /** Answers each id with its value, or waits on it when the value is a deferred. */
    private class Values(private val values: Map<DataIdentifier<*>, Any?>) : DataProvider {
        /**
         * Counted across coroutines, since the test polls it while provide increments it.
         */
        @Volatile
        var calls = 0

        override fun getDataProvided(): List<DataIdentifier<*>> = values.keys.toList()

        override suspend fun provide(id: DataIdentifier<*>): Any? {
            // Counting happens before the value is awaited, so a call stuck on an uncompleted
            // deferred is still counted.
            calls++
            return values[id].let { if (it is CompletableDeferred<*>) it.await() else it }
        }

        override suspend fun invalidate() {}
    }

    @Test
    fun anIntDatumTakesOnlyValuesWithinTheIntRange(): Unit = runBlocking {
        val max = DataIdentifier<Int>("max", typeOf<Int>())
        val below = DataIdentifier<Int>("below", typeOf<Int>())
        val above = DataIdentifier<Int>("above", typeOf<Int>())
        val manager = DataManager()
        // Int.MAX_VALUE as a Long fits and comes back as 2147483647. Int.MIN_VALUE - 1L is
        // -2147483649 and 3e9 is the Double 3000000000; both are outside Int, so both read as
        // null.
        manager.registerProviders(listOf(Values(mapOf(max to Int.MAX_VALUE.toLong(), below to Int.MIN_VALUE - 1L, above to 3e9))))
        val results = manager.getData(listOf(max, below, above))
        assertEquals(Int.MAX_VALUE, results.getOrNull(max))
        assertNull(results.getOrNull(below))
        assertNull(results.getOrNull(above))
    }

    @Test
    fun aCancelledCollectionAsksNoFurtherDatum(): Unit = runBlocking {
        val slow = DataIdentifier<String>("slow", typeOf<String>())
        val next = DataIdentifier<String>("next", typeOf<String>())
        val provider = Values(mapOf(slow to CompletableDeferred<String>(), next to "n"))
        val manager = DataManager()
        manager.registerProviders(listOf(provider))
        val collecting = launch { manager.getData(listOf(slow, next)) }
        // Waits until the manager has started asking for slow, which then hangs on its deferred.
        while (provider.calls == 0) delay(10)
        collecting.cancelAndJoin()
        // A count of 1 means next was never asked, before or after the cancel.
        assertEquals(1, provider.calls)
    }

    @Test
    fun serializationKeepsLongIntegersAndRegistrationsCompareByContent() {
        val json = JsonSerializationService()
        // 12345678901234567890 exceeds Long.MAX_VALUE, so the round trip must keep the literal
        // digits rather than a rounded Double.
        assertEquals("{\"id\":12345678901234567890}", json.serialize(Json.parseToJsonElement("{\"id\":12345678901234567890}")))
        fun registration() = RegistrationAppObjData(publicSigningKey = "s", publicEncryptionKey = "e", sdkVersion = "5.0.1",
            pid = arrayOf(NameValuePair("a", "1")))
        // pid is an array, and Kotlin arrays compare by identity, so equality here needs
        // RegistrationAppObjData to compare the array contents.
        assertEquals(registration(), registration())
    }
}
