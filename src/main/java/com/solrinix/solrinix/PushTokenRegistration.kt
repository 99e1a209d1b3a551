package com.solrinix.solrinix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches push token registration on the given scope. Uses [DranebexBridge] internal state.
 */
internal fun launchPushTokenRegistration(
    scope: CoroutineScope,
    token: String,
    callback: ((Boolean) -> Unit)?,
    source: String
) {
    // A request for the token already in flight starts no second job. The caller waits for that
    // job's result instead.
    val existingForSameToken = DranebexBridge.pushTokenRegistrationJob?.isActive == true &&
        DranebexBridge.pushTokenRegistrationToken == token
    if (existingForSameToken) {
        callback?.let { DranebexBridge.pushTokenRegistrationCallbacks.add(it) }
        return
    }

    // A different token is replacing a running job, which gets cancelled. Callbacks left by a job
    // that ended before its result block (it threw, or its scope was cancelled) are failed the
    // same way.
    val existingForDifferentToken = DranebexBridge.pushTokenRegistrationJob?.isActive == true &&
        DranebexBridge.pushTokenRegistrationToken != null ||
        DranebexBridge.pushTokenRegistrationCallbacks.isNotEmpty()
    if (existingForDifferentToken) {
        // Cancel the running registration and report failure to its waiting callbacks
        val oldCallbacks = DranebexBridge.pushTokenRegistrationCallbacks.toList()
        // The list is emptied first, so each old callback is called exactly once, here, with
        // false.
        DranebexBridge.pushTokenRegistrationCallbacks.clear()
        try {
            DranebexBridge.pushTokenRegistrationJob?.cancel()
        } catch (e: Throwable) {
        }
        oldCallbacks.forEach {
            try {
                it(false)
            } catch (e: Throwable) {
            }
        }
    } else {
        // No job is active here and no callback waits.
        DranebexBridge.pushTokenRegistrationJob?.cancel()
        DranebexBridge.pushTokenRegistrationCallbacks.clear()
    }

    // The token is stored before launch. A superseded job still finishing sees a different token
    // and delivers nothing.
    DranebexBridge.pushTokenRegistrationToken = token
    callback?.let { DranebexBridge.pushTokenRegistrationCallbacks.add(it) }
    DranebexBridge.pushTokenRegistrationJob = scope.launch {
        val success = DranebexBridge.registerDeviceTokenWithRetryInternal(token, source)
        // Only the registration for the current token delivers results and resets the state
        val callbacksToInvoke = if (DranebexBridge.pushTokenRegistrationToken == token) {
            val list = DranebexBridge.pushTokenRegistrationCallbacks.toList()
            DranebexBridge.pushTokenRegistrationCallbacks.clear()
            DranebexBridge.pushTokenRegistrationToken = null
            // The state is cleared so the next call starts fresh rather than joining a finished
            // job.
            DranebexBridge.pushTokenRegistrationJob = null
            list
        } else emptyList<(Boolean) -> Unit>()
        // Callbacks run after the state is cleared. A throwing callback does not skip the rest.
        callbacksToInvoke.forEach { cb ->
            try {
                cb(success)
            } catch (e: Throwable) {
            }
        }
    }
}
