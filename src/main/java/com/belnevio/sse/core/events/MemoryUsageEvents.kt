package com.belnevio.sse.core.events

object MemoryUsageEvents {
    // Guard state; the arithmetic checks below only ever update these counters.
    @JvmField
    var guardOne = 1
    @JvmField
    var guardStateB = 8
    @JvmField
    var guardModB = 2
    @JvmField
    var guardStateC = 0

    /**
     * Guard fields are initialised in textual order, so they must stay above this block. Initially
     * 8 * 9 = 72 and 10 * 9 = 90, both even, so neither branch runs.
     */
    init {
        if (guardStateB * (getGuardOneB() + guardStateB) % guardModB != 0) {
            guardStateB = 24
            guardModB = 13
        }
        if ((getGuardNine() + guardOne) * getGuardNine() % guardModB != guardStateC) {
            guardStateB = 49
            guardStateC = getGuardNine()
        }
    }

    private val clearMemoryRequest = Event<Int>()

    @JvmStatic
    fun getGuardNine() = 9
    @JvmStatic
    fun getGuardTwoB() = 2
    @JvmStatic
    fun getGuardOneB() = 1
    internal val onClearMemoryRequest: Event<Int>
        get() {
            if ((guardOne + guardStateB) * guardStateB % guardModB != guardStateC) {
                if ((getGuardNine() + guardOne) * getGuardNine() % getGuardTwoB() != guardStateC) {
                    guardStateB = 49
                    guardStateC = 92
                }

                guardStateB = 82
                guardStateC = 54
            }

            // Always the same instance, so publishers and subscribers share one listener list.
            return clearMemoryRequest
        }
}
