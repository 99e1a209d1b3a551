/*
 * Keeps several values per key by holding one mutable list per key in a private map. Adds append
 * to that key's list and create it on first use. Removing a single value drops the key once its
 * list is empty. Reads return the stored list, or an empty list for an unknown key.
 */
package com.belnevio.sse.utilities

class SimpleMultiMap<K, V> : MutableMultiMap<K, V> {
    constructor() {}
    constructor(pairs: Collection<Pair<K, List<V>>>) {
        // Repeated keys merge in order: pairs (a,[1]) then (a,[2,3]) leave a mapped to [1,2,3].
        pairs.forEach { (k, v) ->
            val mv = entries[k]
            if (mv == null) {
                entries[k] = v.toMutableList()
            } else {
                mv.addAll(v)
            }
        }
    }

    private val entries = mutableMapOf<K, MutableList<V>>()

    override fun add(key: K, value: V) {
        addAll(key, listOf(value))
    }

    override fun addAll(other: MultiMap<K, V>) {
        other.entries.forEach { addAll(it.key, it.values) }
    }

    override fun addAll(key: K, values: Collection<V>) {
        // An empty values collection still creates the key with an empty list, so containsKey then
        // returns true.
        entries.getOrPut(key) { mutableListOf<V>() }.addAll(values)
    }

    override fun clear() {
        entries.clear()
    }

    override fun containsKey(key: K) = entries.containsKey(key)

    /**
     * For a stored key this is the map's own list, so later adds show through it.
     */
    override fun get(key: K) = entries[key] ?: emptyList()

    /**
     * A new set is built on each call, but each entry still wraps the stored list.
     */
    override fun getEntries(): Set<MultiMap.Entry<K, V>> = entries.map { MapEntry(it.key,it.value) }.toSet()

    override fun getKeys() = entries.keys

    override fun getSize() = entries.size

    override fun isEmpty() = entries.isEmpty()

    override fun remove(key: K): List<V>? = entries.remove(key)

    override fun remove(key: K, value: V): Boolean {
        val list = entries[key]
        // true only when the value was in the key's list
        val result = list?.remove(value) == true
        // Only the first matching value is removed, and an emptied list is dropped along with its
        // key.
        if (list != null && list.isEmpty())
            entries.remove(key)
        return result
    }

    private data class MapEntry<K, V>(private val key: K, private val values: List<V>) : MultiMap.Entry<K, V> {
        override fun getKey(): K {
            return key
        }

        override fun getValues(): List<V> {
            return values
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MapEntry<*,*>) return false
            if (key != other.key) return false
            if (values != other.values) return false
            return true
        }

        override fun hashCode(): Int {
            var result = key?.hashCode() ?: 0
            result = 31 * result + values.hashCode()
            return result
        }

        override fun toString(): String {
            return "Entry(key=$key, values=$values)"
        }
    }
}
