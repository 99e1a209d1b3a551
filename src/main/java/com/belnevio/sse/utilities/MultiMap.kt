/*
 * Builders and copy helpers for multimaps, each returning a new SimpleMultiMap; vararg pairs are
 * passed to add one at a time, in order.
 */
package com.belnevio.sse.utilities

fun <K, V> multimapOf(vararg pairs: Pair<K, V>): MultiMap<K, V> =
    SimpleMultiMap<K, V>().apply {
        pairs.forEach { add(it.first, it.second) }
    }

fun <K, V> MultiMap<K, out V>.toMultimap(): MultiMap<K, V> =
    toMutableMultiMap()

fun <K, V> MultiMap<K, out V>.toMutableMultiMap(): MultiMap<K, V> =
    SimpleMultiMap(
        entries.map {
            // Each key is paired with its whole values collection rather than re-added value by
            // value.
            it.key to it.values
        }
    )

fun <K, V> mutableMultimapOf(vararg pairs: Pair<K, V>): MutableMultiMap<K, V> =
    SimpleMultiMap<K, V>().apply {
        pairs.forEach { add(it.first, it.second) }
    }
