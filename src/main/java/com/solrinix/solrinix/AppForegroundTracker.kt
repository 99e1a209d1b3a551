/*
 * Tracks whether the app is in the foreground by counting started activities. Start and stop calls
 * change the count under the object's lock, and update then sets the volatile flag that
 * isAppInForeground reads, logging only when the state changes.
 */
package com.solrinix.solrinix

import com.fullstory.FS

object AppForegroundTracker {
  private const val TAG = "AppForegroundTracker"
  @Volatile private var startedActivityCount = 0
  @Volatile private var isForeground = false

  @JvmStatic
  fun onActivityStarted() {
    synchronized(this) {
      startedActivityCount += 1
      update()
    }
  }

  @JvmStatic
  fun onActivityStopped() {
    synchronized(this) {
      // The count is clamped at zero, so an unmatched stop cannot make it negative.
      if (startedActivityCount > 0) startedActivityCount -= 1
      update()
    }
  }

  @JvmStatic
  fun isAppInForeground(): Boolean = isForeground

  private fun update() {
    val newState = startedActivityCount > 0
    if (newState != isForeground) {
      isForeground = newState
      FS.log_d(TAG, "isForeground=$isForeground startedActivityCount=$startedActivityCount")
    }
  }
}
