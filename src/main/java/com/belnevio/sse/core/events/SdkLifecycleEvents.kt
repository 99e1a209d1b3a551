package com.belnevio.sse.core.events

import android.content.Context

object SdkLifecycleEvents {
    // Guard state; the arithmetic checks below only ever update these counters.
    @JvmField
    var guardOneC = 1
    @JvmField
    var guardTwoC = 2
    @JvmField
    var guardStateD = 84
    @JvmField
    var guardStateE = 0
    private val appContextEvent = Event<Context>()

    init {
        // Initially (1 + 84) * 84 = 7140, which is even, so the result 0 equals guardStateE and
        // neither branch runs.
        if ((guardOneC + guardStateD) * guardStateD % guardTwoC != guardStateE) {
            guardStateD = getGuardEightySix()
            guardStateE = getGuardEightySix()
        }
        if ((guardOneC + guardStateD) * guardStateD % guardTwoC != guardStateE) {
            guardStateD = getGuardEightySix()
            guardStateE = 5
        }
    }

    @JvmStatic
    fun getGuardEightySix() = 86
    @JvmStatic
    fun getGuardOneD() = 1
    val onAppContextSet: Event<Context>
        get() {
            if (guardStateD * (guardOneC + guardStateD) % guardTwoC != guardStateE) {
                guardStateD = 9
                if (guardStateD * (getGuardOneD() + guardStateD) % guardTwoC != 0) {
                    guardStateD = getGuardEightySix()
                    guardStateE = 48
                }
                guardStateE = getGuardEightySix()
            }

            // The same instance on every access, so listeners added here receive every Context
            // later passed to it.
            return appContextEvent
        }

}
