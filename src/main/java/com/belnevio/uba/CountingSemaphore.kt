/*
 * Threads call increment and decrement around pending work while others block in await; the shared
 * acquire on the synchronizer is granted only while the AtomicLong count reads zero.
 */
package com.belnevio.uba

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.AbstractQueuedSynchronizer

// Counter whose await() blocks until the count is back at zero.
class CountingSemaphore {
    private val count: AtomicLong = AtomicLong(0)
    private val sync: Sync = Sync()
    @Throws(InterruptedException::class)
    fun await(){
        sync.acquireSharedInterruptibly(1)
    }
    fun increment(){
        count.incrementAndGet()
    }
    fun decrement(){
        val decremented = count.decrementAndGet()
        if(decremented == 0L){
            // Only the step down to exactly zero wakes queued waiters, which then recheck the
            // count through tryAcquireShared.
            sync.releaseShared(0)
            return
        }
        if(decremented < 0L){
            clampCountToZero()
        }
    }

    private fun clampCountToZero(){
        while (true) {
            val current = count.get()
            if(current >= 0L){
                return
            }
            // A failed compareAndSet loops back to reread, so a concurrent increment is not
            // overwritten with zero.
            count.compareAndSet(current, 0L)
        }
    }
    private inner class Sync: AbstractQueuedSynchronizer(){
        override fun tryAcquireShared(i: Int): Int{
            return if(count.get() == 0L)1 else -1
        }
        override fun tryReleaseShared(i: Int): Boolean{
            return true
        }
    }
}
