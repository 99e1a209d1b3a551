/*
 * Starts FIDO authentication by validating any user handle, fetching options from the server API,
 * converting them to platform request options and awaiting a sign pending intent. Any failure in
 * these steps is logged and reported through the callback handler, with errors that are not
 * already InMobileException wrapped as server errors. On success, the intent goes to the
 * authentication launcher.
 */
package com.belnevio.auth

import androidx.activity.result.IntentSenderRequest
import com.belnevio.InMobileException
import com.belnevio.sse.logging.error
import kotlinx.coroutines.tasks.await

private class AuthenticationStartCoroutine(private val userHandle: ByteArray?, private val agent: LifecycleAwareFidoAgent) {

    suspend operator fun invoke() {
        runCatching {
            // A null handle skips validation and is still passed as null to authenticationStart.
            if (userHandle != null) agent.validateUserHandle(userHandle)

            val afaRemoteApi = agent.afaRemoteApi.await()
            val options = afaRemoteApi.authenticationStart(userHandle)
            val androidAuthOptions = agent.copyToGoogleCredentialRequestOptions(options)
            agent.gmsFidoClient.getSignPendingIntent(androidAuthOptions).await()
        }.onFailure {
            LifecycleAwareFidoAgent.logger.error(it) { "Error while attempting to start authentication negotiation with the server" }
            agent.callbackHandler.fireAuthenticationFailed(it as? InMobileException ?: InMobileFidoException.serverError("Error while attempting to start authentication negotiation with the server", it))
        }.onSuccess { pendingIntent ->
            // Hand the FIDO sign intent to the registered launcher
            agent.authenticationIntentLauncher.launch(IntentSenderRequest.Builder(pendingIntent).build())
        }
    }
}
