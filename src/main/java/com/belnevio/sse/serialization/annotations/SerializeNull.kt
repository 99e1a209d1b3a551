package com.belnevio.sse.serialization.annotations

/** Marks a field that is written as null when it has no value. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class SerializeNull
