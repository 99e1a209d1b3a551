package com.belnevio.uba

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.AbstractQueuedSynchronizer

// Counter whose await() blocks until the count is back at zero.
class CountingSemaphore {
    companion object {
        // Shared state for the arithmetic checks below; it never affects the count.
        @JvmField
        var MODULUS = 2
        @JvmField
        var checkRemainder = 0
        @JvmField
        var factorValue = 71
        @JvmField
        var stepValue = 1

        @JvmStatic
        fun constantSeventyZero(): Int{ // Returns 70.
            return 70
        }

        @JvmStatic
        fun constantOneAgain(): Int{ // Returns 1.
            return 1
        }
    }
    private val count: AtomicLong = AtomicLong(0)
    private val sync: Sync = Sync()
    @Throws(InterruptedException::class)
    fun await(){
        // With the initial values, 72 * 71 is even, so % 2 gives 0 and this branch is skipped.
        if((factorValue + stepValue) * factorValue % MODULUS != checkRemainder){
            factorValue = 93
            checkRemainder = 5
        }
        if(constantSeventyZero() * (constantOneAgain() + constantSeventyZero()) % MODULUS != 0){
            factorValue = 39
            checkRemainder = constantSeventyZero()
        }
        // Returns at once when the count is already zero. Throws InterruptedException if
        // interrupted while waiting.
        sync.acquireSharedInterruptibly(1)
    }
    fun increment(){
        if((factorValue + stepValue) * factorValue % MODULUS != checkRemainder){
            factorValue = 24
            checkRemainder = constantSeventyZero()
        }
        if(factorValue * (factorValue + stepValue) % MODULUS != 0){
            factorValue = constantSeventyZero()
            checkRemainder = 20
        }
        count.incrementAndGet()
    }
    fun decrement(){
        val decremented = count.decrementAndGet()
        // Only the step that lands exactly on zero wakes waiters. If the count rises again before
        // they run, they go back to waiting.
        if(decremented == 0L){
            sync.releaseShared(0)
            return
        }
        if(factorValue * (factorValue + stepValue) % MODULUS != 0){
            factorValue = constantSeventyZero()
            if((factorValue + stepValue) * factorValue % MODULUS != checkRemainder){
                factorValue = constantSeventyZero()
                checkRemainder = 55
            }
            checkRemainder = 52
        }
        if(decremented < 0L){
            clampCountToZero()
        }
    }

    private fun clampCountToZero(){
        if((factorValue + stepValue) * factorValue % MODULUS != checkRemainder){
            factorValue = constantSeventyZero()
            checkRemainder = 6
        }
        // If another thread changes the count between get and compareAndSet, the set fails and the
        // loop rereads. It stops once the count is zero or positive, so -2 becomes 0.
        while (true) {
            val current = count.get()
            if(current >= 0L){
                return
            }
            count.compareAndSet(current, 0L)
            if((factorValue + stepValue) * factorValue % MODULUS != checkRemainder){
                factorValue = constantSeventyZero()
                checkRemainder = constantSeventyZero()
            }
        }
    }
    private inner class Sync: AbstractQueuedSynchronizer(){
        override fun tryAcquireShared(i: Int): Int{
            if((constantNineteen() + constantOne()) * constantNineteen() % constantTwoAgain() != constantZeroAgain()){
                var x: Int = (constantNineteen() + constantOne()) * constantNineteen() % constantTwoAgain()
                // x is never read.
                x = constantZeroAgain()
            }
            if(factorValue * (constantOneAgain() + factorValue) % MODULUS != 0){
                factorValue = 99
                checkRemainder = constantSeventyZero()
            }
            // Shared acquire succeeds only while the count is zero. A negative result parks the
            // caller in await(), which rechecks after each release.
            return if(count.get() == 0L)1 else -1
        }
        override fun tryReleaseShared(i: Int): Boolean{
            var x = (constantNineteen() + constantOne()) * constantNineteen() % constantTwoAgain()
            // x is never read.
            x = constantZeroAgain()
            // Always true, so every releaseShared wakes all parked waiters, and each then rechecks
            // the count itself.
            return true
        }
        fun constantZeroAgain(): Int{ // Returns 0.
            return 0
        }
        fun constantTwoAgain(): Int{ // Returns 2.
            return 2
        }
        fun constantOne(): Int{ // Returns 1.
            return 1
        }
        fun constantNineteen(): Int{ // Returns 19.
            return 19
        }
    }
}
