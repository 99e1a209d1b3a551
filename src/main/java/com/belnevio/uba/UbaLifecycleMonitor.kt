package com.belnevio.uba

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Captures when the app is sent to the background and brought back to the foreground.
 */
internal object UbaLifecycleMonitor : LifecycleObserver {
    private var initialStartPending = true

    /**
     * Registers this observer with the process lifecycle on the main thread.
     */
    fun attachObserver() {
        val main = Handler(Looper.getMainLooper())
        // LifecycleRegistry.addObserver must run on the main thread, so posting lets this be
        // called from any thread.
        main.post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMovedToBackground() {
        val threadId: Long = Looper.getMainLooper().thread.id
        val uba = UbaManager.checkedInstance()
        val pageId = uba.getPageIdForMainThread(threadId)
        uba.appMovedToBackground(pageId)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMovedToForeground() {
        // Only the first ON_START is skipped. ON_STOP has no such guard, so every move to the
        // background is reported.
        if (initialStartPending) {
            //initial start for application -- ignore it
            initialStartPending = false
            return
        }
        val threadId: Long = Looper.getMainLooper().thread.id
        val uba = UbaManager.checkedInstance()
        val pageId = uba.getPageIdForMainThread(threadId)
        uba.appMovedToForeground(pageId)
    }

}
