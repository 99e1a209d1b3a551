package com.belnevio.auth

import androidx.activity.result.ActivityResult

/**
 * Passes an activity result to the lifecycle aware fido agent for handling.
 *
 * @property agent Lifecycle aware fido agent.
 * @property activityResult Activity result to handle.
 */
internal class ActivityResultHandler(
    private val agent: LifecycleAwareFidoAgent,
    private val activityResult: ActivityResult
) {
    /**
     * The result code is not checked here. A cancelled or failed result reaches the agent just
     * like a successful one.
     */
    suspend fun handle() {
        // The caller resumes only after the agent's suspending handling completes.
        agent.handleFidoClientAuthenticationResponse(activityResult)
    }
}
