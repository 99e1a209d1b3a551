/*
 * Moshi adapter that turns ISO-8601 instant strings into epoch milliseconds and back, chosen per
 * field by the qualifier annotations declared here. KusDate is for required values, while
 * KusOptionalDate and KusFirstRead pass null through in both directions and share one conversion.
 */
package com.dranebex.core.adapters.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonQualifier
import com.squareup.moshi.ToJson
import java.time.Instant

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class KusDate

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class KusOptionalDate

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class KusFirstRead

/** ISO-8601 strings on the wire, epoch milliseconds in the models. */
class KusDateAdapter {
    /**
     * Example: "1970-01-01T00:00:01Z" reads as 1000; text that Instant.parse rejects throws and
     * fails the whole parse.
     */
    @FromJson @KusDate
    fun date(value: String): Long = Instant.parse(value).toEpochMilli()

    @ToJson
    fun date(@KusDate value: Long): String = Instant.ofEpochMilli(value).toString()

    @FromJson @KusOptionalDate
    fun optionalDate(value: String?): Long? = value?.let { Instant.parse(it).toEpochMilli() }

    @ToJson
    fun optionalDate(@KusOptionalDate value: Long?): String? = value?.let { Instant.ofEpochMilli(it).toString() }

    @FromJson @KusFirstRead
    fun firstRead(value: String?): Long? = optionalDate(value)

    @ToJson
    fun firstRead(@KusFirstRead value: Long?): String? = optionalDate(value)
}
