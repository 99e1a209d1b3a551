/*
 * Relays registration and authentication results to an InMobileFIDO.Callback, each launched on the
 * given lifecycle scope, so results that arrive while paused wait and are dropped if the lifecycle
 * is destroyed first.
 */
package com.belnevio.auth

import androidx.lifecycle.LifecycleCoroutineScope
import com.belnevio.InMobileException

// Callbacks are delivered only while the owning lifecycle is resumed.
internal class CallbackHandler(val scope: LifecycleCoroutineScope, val callbacks: InMobileFIDO.Callback) {

    fun fireRegistrationSuccessful(userAccountId: ByteArray, username: String) {
        // Returns at once; the callback runs later on the main thread after the lifecycle reaches
        // resumed.
        scope.launchWhenResumed {
            callbacks.registrationDidSucceed(userAccountId, username)
        }
    }

    fun fireRegistrationFailed(exception: InMobileException) {
        scope.launchWhenResumed {
            callbacks.registrationDidFail(exception)
        }
    }

    fun fireAuthenticationSuccessful(userAccountId: ByteArray, username: String) {
        scope.launchWhenResumed {
            callbacks.authenticationDidSucceed(userAccountId, username)
        }
    }

    fun fireAuthenticationFailed(exception: InMobileException) {
        // Failures use the same deferral, so an error can also be lost if the lifecycle is
        // destroyed first.
        scope.launchWhenResumed {
            callbacks.authenticationDidFail(exception)
        }
    }

}
