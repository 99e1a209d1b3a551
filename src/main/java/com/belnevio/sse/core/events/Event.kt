/*
 * Calls each listener added with += in registration order when invoked.
 */
package com.belnevio.sse.core.events

class Event<T> {
    private val listeners = mutableListOf<(T) -> Unit>()
    operator fun invoke(value: T) {
        listeners.forEach {
            it(value)
        }
    }

    operator fun plusAssign(listener: (T) -> Unit) {
        listeners += listener
    }

    operator fun minusAssign(listener: (T) -> Unit) {
        // Removes only the first entry equal to the given listener.
        listeners -= listener
    }
}
