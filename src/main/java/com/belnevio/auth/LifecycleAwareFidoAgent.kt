/*
 * Runs passkey registration and sign-in by pairing the AFA server API with the Play services FIDO2
 * client, and ties all of the work to a lifecycle owner. Each start method suspends until the
 * owner is started. It then awaits the deferred server API, asks the server for WebAuthn options,
 * converts them to the Google option types and obtains a PendingIntent that it hands to an
 * activity-result launcher. Each launcher's result callback starts a coroutine that decodes the
 * returned credential, sends it to the server's finish call and reports success or failure through
 * CallbackHandler. Both launchers are registered while the object is constructed, and registering
 * against a LifecycleOwner that is already STARTED throws, so the agent must be created before
 * that point.
 */
package com.belnevio.auth

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.common.Transport
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.EC2Algorithm
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity
import com.google.android.gms.fido.fido2.api.common.RSAAlgorithm
import com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement
import com.belnevio.InMobileException
import com.belnevio.auth.api.AFAServerApi
import com.belnevio.auth.api.AuthenticatorSiteConfig
import com.belnevio.auth.webauthn.AuthenticatorAssertionResponse as WebAuthnAssertionResponse
import com.belnevio.auth.webauthn.AuthenticatorAttestationResponse as WebAuthnAttestationResponse
import com.belnevio.auth.webauthn.PublicKeyCredentialCreationOptions as WebAuthnCreationOptions
import com.belnevio.auth.webauthn.PublicKeyCredentialRequestOptions as WebAuthnRequestOptions
import com.belnevio.auth.webauthn.PublicKeyCredentialUserEntity
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.logging.error
import com.belnevio.sse.logging.info
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Connects the GMS FIDO client with the AFA server, bound to the lifecycle of the given owner.
 */
internal class LifecycleAwareFidoAgent(
    private val context: Context,
    lifecycleOwner: LifecycleOwner,
    activityResultRegistry: ActivityResultRegistry,
    callback: InMobileFIDO.Callback,
    private val afaRemoteApi: Deferred<AFAServerApi>,
    private val siteConfig: Deferred<AuthenticatorSiteConfig>
) {
    /**
     * Every coroutine in this class runs in this scope, so pending server calls and result
     * handling are cancelled when the owner is destroyed.
     */
    private val lifecycleScope = lifecycleOwner.lifecycleScope
    private val gmsFidoClient: Fido2ApiClient = Fido.getFido2ApiClient(context)
    /**
     * The key string identifies this launcher inside the registry, and the result is delivered
     * back to this callback under that key. The callback launches a coroutine because the handler
     * suspends on the deferred API and on the server's finish call.
     */
    private val createCredentialIntentLauncher = activityResultRegistry.register(
        "InMobileFIDO_credentialCreation", lifecycleOwner, ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        lifecycleScope.launch {
            handleFidoClientRegistrationResponse(result)
        }
    }
    /**
     * This uses a separate key from the registration launcher, so sign-in results and registration
     * results reach different handlers.
     */
    private val authenticationIntentLauncher = activityResultRegistry.register(
        "InMobileFIDO_authentication", lifecycleOwner, ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        lifecycleScope.launch {
            handleFidoClientAuthenticationResponse(result)
        }
    }
    private val callbackHandler = CallbackHandler(lifecycleScope, callback)

    fun getContext(): Context {
        return context
    }

    /**
     * Returns at once; the outcome arrives later through authenticationIntentLauncher's callback
     * or as a failure callback from the catch below. A null userHandle is forwarded to the server
     * unchecked, unlike registration, which validates its handle.
     */
    fun passkeyStartAuthentication(userHandle: ByteArray?) {
        lifecycleScope.launchWhenStarted {
            try {
                val api = afaRemoteApi.await()
                val options = api.authenticationStart(userHandle)
                // The conversion runs before Play services is called, so a server response without
                // rpId fails here through requireNotNull. Its IllegalArgumentException is not an
                // InMobileException, so the catch wraps it as a server error.
                val intentTask = gmsFidoClient.getSignPendingIntent(copyToGoogleCredentialRequestOptions(options))
                // await suspends until the Play services Task yields the PendingIntent; a failed
                // Task throws into the catch.
                val intent = IntentSenderRequest.Builder(intentTask.await()).build()
                authenticationIntentLauncher.launch(intent)
            }
            catch (e: Exception) {
                // As in registration, an error of another kind is wrapped as a server error.
                callbackHandler.fireAuthenticationFailed(
                    e as? InMobileException ?: InMobileFidoException.serverError("Error while attempting to start authentication with the backend", e)
                )
            }
        }
    }

    /**
     * Unlike authentication, this uses runCatching, so every failure up to obtaining the
     * PendingIntent is funnelled into onFailure. Launching the prompt happens in onSuccess,
     * outside that block.
     */
    fun passkeyStartRegistration(userHandle: ByteArray, username: String, displayName: String) {
        lifecycleScope.launchWhenStarted {
            runCatching {
                val api = afaRemoteApi.await()
                // The handle is checked after the API is available but before any server call, so
                // an empty or oversized handle never reaches the backend.
                val uh = validateUserHandle(userHandle)
                val options = api.registrationStart(PublicKeyCredentialUserEntity(username, uh, displayName))
                // The site config is awaited only at this point; it supplies the relying-party
                // domain used in the conversion.
                val creationOptions = copyToGoogleCredentialCreationOptions(siteConfig.await(), options)
                val intentTask = gmsFidoClient.getRegisterPendingIntent(creationOptions)
                intentTask.await()
            }.onFailure {
                val errorMessage = "Error while attempting to start registration negotiation with the backend"
                logger.error(it) { errorMessage }
                callbackHandler.fireRegistrationFailed(
                    it as? InMobileException ?: InMobileFidoException.serverError(errorMessage, it)
                )
            }.onSuccess { pendingIntent ->
                logger.info { "Prompting for credential creation..." }
                val intent = IntentSenderRequest.Builder(pendingIntent).build()
                createCredentialIntentLauncher.launch(intent)
            }
        }
    }

    /**
     * Builds the Google creation options from the server's WebAuthn options. The user entity gets
     * an empty string in the icon position, and the relying party comes from the site config
     * rather than from the server options.
     */
    private fun copyToGoogleCredentialCreationOptions(
        config: AuthenticatorSiteConfig,
        options: WebAuthnCreationOptions
    ): PublicKeyCredentialCreationOptions {
        val builder = PublicKeyCredentialCreationOptions.Builder()
        val user = options.user
        builder.setUser(
            com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity(
                user.id, user.name, "", user.displayName
            )
        )
        builder.setChallenge(options.challenge)
        // The relying-party id and the name are both set to the configured domain, and no icon is
        // given.
        builder.setRp(PublicKeyCredentialRpEntity(config.relyingPartyDomain, config.relyingPartyDomain, null))
        // Only entries whose alg matches a constant of EC2Algorithm or RSAAlgorithm are kept. An
        // entry matching neither is silently dropped, so a server offering only such algorithms
        // yields an empty parameter list.
        builder.setParameters(
            options.pubKeyCredParams.filter {
                EC2Algorithm.values().any { algo -> it.alg == algo.algoValue }
                    || RSAAlgorithm.values().any { algo -> it.alg == algo.algoValue }
            }.map {
                com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters(it.type, it.alg)
            }
        )

        // This is null when the server sent no authenticatorSelection. An attachment or
        // resident-key string that fromString rejects makes this conversion throw, and the caller
        // reports that as a registration failure.
        val googleWebAuthnCriteria = options.authenticatorSelection?.let {
            val googleAuthenticatorSelectionCriteriaBuilder =
                com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria.Builder()
            it.authenticatorAttachment?.let { attachment ->
                googleAuthenticatorSelectionCriteriaBuilder.setAttachment(Attachment.fromString(attachment))
            }
            it.residentKey?.let { residentKey ->
                googleAuthenticatorSelectionCriteriaBuilder.setResidentKeyRequirement(ResidentKeyRequirement.fromString(
                    residentKey
                ))
            }
            googleAuthenticatorSelectionCriteriaBuilder.setRequireResidentKey(it.requireResidentKey)
            googleAuthenticatorSelectionCriteriaBuilder.build()
        }
        // The server's criteria are only logged; these fixed criteria are always used
        val authenticatorSelectionCriteria = com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria.Builder()
            .setAttachment(Attachment.PLATFORM)
            .setResidentKeyRequirement(ResidentKeyRequirement.RESIDENT_KEY_PREFERRED)
            .setRequireResidentKey(false)
            .build()

        // The comparison relies on the criteria type's equals. When the server sent no selection,
        // null never equals the fixed object, so the message is always logged in that case.
        if(googleWebAuthnCriteria != authenticatorSelectionCriteria) {
            Bio.i("Server specified \n${googleWebAuthnCriteria?.authenticatorSelectionToString()}, but we will use\n${authenticatorSelectionCriteria.authenticatorSelectionToString()}")
        }

        builder.setAuthenticatorSelection(authenticatorSelectionCriteria)
        // A null timeout is passed through, leaving the timeout unset; any other value is
        // converted to Double unchanged.
        builder.setTimeoutSeconds((options.timeout)?.toDouble())
        return builder.build()
    }

    /**
     * Produces JSON-shaped text used only in the log message above; userVerification is always
     * written as the literal null.
     */
    private fun com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria.authenticatorSelectionToString(): String {
        val result = StringBuilder()
        result.append("{\"authenticatorAttachment\": \"${this.attachmentAsString}\", ")
        result.append("\"requireResidentKey\": \"${this.requireResidentKey}\", ")
        result.append("\"userVerification\": \"null\", ")
        result.append("\"residentKey\": \"${this.residentKeyRequirementAsString}\"}")

        return result.toString()
    }

    /**
     * Accepts sizes 1 through 64 inclusive. A 0-byte or 65-byte handle throws, and the same array
     * is returned otherwise.
     */
    private fun validateUserHandle(userHandle: ByteArray): ByteArray {
        if (userHandle.size !in 1..64) {
            throw InMobileFidoException.illegalArgument("User handle must be between 1 and 64 bytes long")
        }
        return userHandle
    }

    /**
     * Builds the Google request options from the server's options, with the relying-party id
     * mandatory. A null allowCredentials gives a null allow list, and a descriptor with null
     * transports keeps null transports.
     */
    private fun copyToGoogleCredentialRequestOptions(options: WebAuthnRequestOptions): PublicKeyCredentialRequestOptions {
        with(PublicKeyCredentialRequestOptions.Builder()) {
            setRpId(
                requireNotNull(options.rpId) {
                    "Server did not specify rp.id in PublicKeyCredentialRequestOptions"
                }
            )
            setChallenge(options.challenge)

            setAllowList(
                options.allowCredentials?.map {
                    PublicKeyCredentialDescriptor(
                        it.type, it.id, it.transports?.mapNotNull {
                            runCatching {
                                Transport.fromString(it)
                            }.getOrNull()
                        }
                    )
                }
            )

            setTimeoutSeconds(options.timeout?.toDouble())
            return build()
        }
    }

    /**
     * Returns null when the activity result is not RESULT_OK, such as when the user dismisses the
     * prompt, or when the credential extra is absent. Only the missing-extra case is logged here.
     */
    private fun credentialFromResult(result: ActivityResult): PublicKeyCredential? {
        return if(result.resultCode == Activity.RESULT_OK) {
            val credentialBytes = result.data?.getByteArrayExtra("FIDO2_CREDENTIAL_EXTRA")
            if (credentialBytes == null) {
                logger.error { "No response from FIDO client" }
                null
            } else {
                PublicKeyCredential.deserializeFromBytes(credentialBytes)
            }
        } else {
            null
        }
    }

    /**
     * Dispatches on the credential's response type. A null credential makes the receiver null, so
     * cancelled or empty results go to the null branch. An attestation response is sent to the
     * server's registration finish call, and the user entity it returns supplies the id and name
     * reported on success.
     */
    private suspend fun handleFidoClientRegistrationResponse(result: ActivityResult) {
        val credential = credentialFromResult(result)
        with(credential?.response){
            when (this) {
                is AuthenticatorAttestationResponse -> {
                    logger.info { "Registering new credential" }

                    try {
                        val response = WebAuthnAttestationResponse(this.clientDataJSON, this.attestationObject)
                        // credential cannot be null in this branch because its response was
                        // non-null.
                        val credentialUserEntity = afaRemoteApi.await().registrationFinish(credential!!.id, response)
                        logger.info { "Credential created and registered" }
                        callbackHandler.fireRegistrationSuccessful(credentialUserEntity.id, credentialUserEntity.name)
                    }
                    catch (e: Throwable) {
                        val errorMessage = "Error while attempting to complete registration with the backend: ${e.message ?: "Unspecified error"}"
                        logger.error(e) { errorMessage }
                        callbackHandler.fireRegistrationFailed(
                            if (e is InMobileException) {
                                e
                            }
                            else {
                                InMobileFidoException.serverError(errorMessage, e)
                            }
                        )
                    }
                }
                is AuthenticatorErrorResponse -> {
                    // errorCode and errorMessage are resolved on the AuthenticatorErrorResponse
                    // receiver from the with block.
                    callbackHandler.fireRegistrationFailed(InMobileFidoException.googleClientError(errorCode, errorMessage))
                }
                null -> {
                    val errorMessage = "No response from Google FIDO client. Operation may have been aborted."
                    logger.error { errorMessage }
                    callbackHandler.fireRegistrationFailed(InMobileFidoException.googleClientInvalidResponse(errorMessage))
                }
                else -> {
                    val unexpectedResponse = this
                    logger.error { "Google API client returned an unexpected FIDO2 response type for a registration request: ${unexpectedResponse::class.qualifiedName}" }
                    callbackHandler.fireRegistrationFailed(InMobileFidoException.googleClientInvalidResponse("Google API client returned an unexpected FIDO2 response type for an attestation request: ${this::class.qualifiedName}"))
                }

            }
        }
    }

    /**
     * Mirrors the registration handler, but it expects an assertion response and calls the
     * server's authentication finish call.
     */
    private suspend fun handleFidoClientAuthenticationResponse(result: ActivityResult) {
        val credential = credentialFromResult(result)
        with(credential?.response){
            when (this) {
                is AuthenticatorAssertionResponse -> {
                    logger.info { "Validating credential..." }

                    try {
                        // A credential without a user handle fails before any server call. The
                        // IllegalArgumentException thrown here is not an InMobileException, so the
                        // catch below reports it as a server error whose message includes this
                        // text.
                        val userHandle = userHandle ?: throw IllegalArgumentException(InMobileFidoException.illegalState("The chosen credential carries no user handle. A user handle is required when using AFA.").toString())

                        val response = WebAuthnAssertionResponse(clientDataJSON, authenticatorData, signature, userHandle)
                        // The credential id and user handle are sent alongside the assertion, and
                        // the entity the server returns supplies the id and name reported on
                        // success.
                        val credentialUserEntity = afaRemoteApi.await().authenticationFinish(credential!!.id, userHandle, response)

                        logger.info { "Authentication successful" }
                        callbackHandler.fireAuthenticationSuccessful(credentialUserEntity.id, credentialUserEntity.name)
                    }
                    catch (e: Throwable) {
                        val errorMessage = "Error while attempting to complete authentication with the backend: ${e.message ?: "Unspecified error"}"
                        logger.error(e) { errorMessage }
                        callbackHandler.fireAuthenticationFailed(
                            if (e is InMobileException) {
                                e
                            }
                            else {
                                InMobileFidoException.serverError(
                                    errorMessage,
                                    e
                                )
                            }
                        )
                    }
                }
                is AuthenticatorErrorResponse -> {
                    callbackHandler.fireAuthenticationFailed(InMobileFidoException.googleClientError(errorCode, errorMessage))
                }
                null -> {
                    val errorMessage = "No response from Google FIDO client. Operation may have been aborted."
                    logger.error { errorMessage }
                    callbackHandler.fireAuthenticationFailed(InMobileFidoException.googleClientInvalidResponse(errorMessage))
                }
                else -> {
                    val unexpectedResponse = this
                    logger.error { "Google API client returned an unexpected FIDO2 response type for an assertion request: ${unexpectedResponse::class.qualifiedName}" }
                    callbackHandler.fireAuthenticationFailed(InMobileFidoException.googleClientInvalidResponse("Google API client returned an unexpected FIDO2 response type for an assertion request: ${this::class.qualifiedName}"))
                }
            }
        }
    }

    /**
     * One logger is shared by all instances and refers to the Bio logging object.
     */
    companion object {
        private val logger = Bio
    }
}
