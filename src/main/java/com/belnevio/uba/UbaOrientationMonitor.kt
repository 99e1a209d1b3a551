package com.belnevio.uba

import android.app.Activity
import android.content.res.Configuration
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Checks the orientation of the latest started activity once per second on one background thread,
 * and reports only changes.
 */
internal object UbaOrientationMonitor {
    private val lock = Any()
    private val scheduler = ScheduledThreadPoolExecutor(1)
    /**
     * A weak reference keeps the monitor from holding a finished activity. Once it is cleared,
     * each tick returns without an event.
     */
    private var monitoredActivity: WeakReference<Activity>? = null
    private var lastOrientation = Configuration.ORIENTATION_UNDEFINED
    private const val updateIntervalMs: Int = 1000

    /**
     * Runnable task to invoke within a scheduler to be executed once every [updateIntervalMs] interval.
     */
    private val orientationTask = Runnable {
        val activityReference = monitoredActivity
        if (activityReference == null) {
            return@Runnable
        }
        val newOrientation: Int = try {
            (activityReference.get() ?: return@Runnable).resources.configuration.orientation
        } catch (e: Exception) {
            UbaManager.checkedInstance().errorEvent(ErrorCodes.ORIENTATION_MONITOR.code, e.message)
            return@Runnable
        }

        try {
            if (lastOrientation == newOrientation) {
                //no need to continue to execute this task.
                return@Runnable
            }
            lastOrientation = newOrientation
            recordOrientation()
        } catch (e: Exception) {
            //some other issue related to device screen orientation
            UbaManager.checkedInstance().errorEvent(ErrorCodes.ORIENTATION_MONITOR.code, e.message)
        }
    }

    /**
     * Sends the orientation event with the current screen's orientation.
     */
    fun recordOrientation() {
        // 1 is Configuration.ORIENTATION_PORTRAIT. Any other value, including
        // ORIENTATION_UNDEFINED (0), is reported as LANDSCAPE.
        val orientation: DeviceOrientation = if (lastOrientation == 1) {
            DeviceOrientation.PORTRAIT
        } else {
            DeviceOrientation.LANDSCAPE
        }
        val uba = UbaManager.checkedInstance()
        // This runs on the scheduler thread, so the page is looked up by the main thread's id, not
        // the current thread's.
        val threadId: Long = Looper.getMainLooper().thread.id
        val pageId = uba.getPageIdForMainThread(threadId)
        uba.orientationEvent(pageId, orientation)
    }

    /**
     * Starts the monitor to periodically assess the screen's orientation. The periodic task is
     * only scheduled on the first call; later calls replace the monitored activity.
     *
     * @param activity the currently active [Activity], whose orientation will be monitored.
     */
    fun startMonitor(activity: Activity) {
        synchronized(lock) {
            try {
                monitoredActivity = WeakReference(activity)
                // The repeating task never completes, so taskCount stays at 1 or more after the
                // first call. Later calls only swap the activity.
                if (scheduler.taskCount < 1) {
                    //This is the first time this scheduler will be called.
                    lastOrientation = activity.resources.configuration.orientation
                    // The first check runs 1000 ms after start, then every 1000 ms. A rotation
                    // that is undone within one interval goes unreported.
                    scheduler.scheduleAtFixedRate(
                        orientationTask,
                        updateIntervalMs.toLong(),
                        updateIntervalMs.toLong(),
                        TimeUnit.MILLISECONDS
                    )
                }
            } catch (e: Exception) {
                UbaManager.checkedInstance().errorEvent(ErrorCodes.START_ORIENTATION_MONITOR.code, e.message)
            }
        }
    }

}
