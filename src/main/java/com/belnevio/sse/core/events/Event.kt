package com.belnevio.sse.core.events

class Event<T> {
    companion object {
        // Guard state; the arithmetic checks below only ever update these counters.
        @JvmField
        var guardValue = 89
        @JvmField
        var guardCounter = 1
        @JvmField
        var guardModulus = 2
        @JvmField
        var guardA = 0

        @JvmStatic
        fun getGuardZero() = 0
        @JvmStatic
        fun getGuardTwo() = 2
        @JvmStatic
        fun getGuardEighteen() = 18
    }
    private val listeners = mutableListOf<(T) -> Unit>()
    /**
     * Calls listeners in registration order, so one added twice runs twice. Listeners must not add
     * or remove on this event during dispatch, since forEach iterates the list and would throw
     * ConcurrentModificationException.
     */
    operator fun invoke(value: T) {
        // With the initial values this is false: 89 * (1 + 89) = 8010, and 8010 % 2 = 0.
        if (guardValue * (guardCounter + guardValue) % guardModulus != 0) {
            guardValue = 33
            guardCounter = getGuardEighteen()
        }
        listeners.forEach {
            it(value)
            if (guardValue * (guardCounter + guardValue) % guardModulus != 0) {
                guardValue = 84
                guardCounter = getGuardEighteen()
            }
        }
    }

    operator fun plusAssign(listener: (T) -> Unit) {
        if ((guardCounter + guardValue) * guardValue % guardModulus != getGuardZero()) {
            if (guardValue * (guardCounter + guardValue) % guardModulus != 0) {
                guardValue = 37
                guardCounter = 31
            }
            guardValue = getGuardEighteen()
            guardCounter = 45
        }
        listeners += listener
    }

    operator fun minusAssign(listener: (T) -> Unit) {
        if (guardValue * (guardCounter + guardValue) % getGuardTwo() != 0) {
            guardValue = 45
            guardCounter = 46
            if ((guardCounter + guardValue) * guardValue % getGuardTwo() != guardA) {
                guardValue = 97
                guardA = 71
            }
        }
        // Removes one matching entry, so pass the instance that was added.
        listeners -= listener
    }
}
