/*
 * Exposes the SDK's suspending API by forwarding each call to an ApiCore instance, running every
 * forwarded call inside runWrapping with a code string and a label naming the method. Most methods
 * pass their arguments straight through and return ApiCore's result unchanged. A few reshape
 * outcomes: isRegistered turns an SDK_NOT_INITIALIZED error into false, whiteBoxReadItem turns
 * FILE_DOES_NOT_EXIST into null, and requireAuthentication turns the callback-based biometric
 * prompt into a suspending call. The class keeps no state of its own beyond the two references it
 * is built with.
 */
package com.belnevio.sse

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity

import com.belnevio.InAuthenticateMessage
import com.belnevio.InMobileException
import com.belnevio.MLScoringLog
import com.belnevio.MMEConstants
import com.belnevio.MMENetworkingSuspendable
import com.belnevio.MMESuspendable
import com.belnevio.MalwareLog
import com.belnevio.RootLog
import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.core.api.ApiCore
import com.belnevio.sse.utilities.runWrapping

import kotlinx.coroutines.CompletableDeferred

/**
 * The networking reference is only exposed through the interface property; no method here calls
 * it.
 */
class MMESuspendableImpl(
    private val api: ApiCore,
    override val networking: MMENetworkingSuspendable
) : MMESuspendable {
    /**
     * Returns whatever runWrapping yields for api.initialize, with the four arguments passed in
     * the same order.
     */
    override suspend fun init(
        identity: String,
        licenseKey: ByteArray,
        collectingUrl: String,
        registrationUrl: String
    ) = runWrapping("6000", "MMESuspendable:init:"){ api.initialize(identity, licenseKey, collectingUrl, registrationUrl) }

    /**
     * Forwards to api.upgrade with null as its fifth argument, which this interface gives callers
     * no way to set.
     */
    @Deprecated("This function is no longer necessary for SDK updates")
    override suspend fun upgrade(
        identity: String,
        licenseKey: ByteArray,
        collectingUrl: String,
        registrationUrl: String
    ): ByteArray = runWrapping("1001", "MMESuspendable:upgrade:"){ api.upgrade(identity, licenseKey, collectingUrl, registrationUrl, null) }

    /**
     * Checks registration through ApiCore's persistent check rather than any cached flag here.
     */
    override suspend fun isRegistered(): Boolean = runWrapping("1003", "MMESuspendable:isRegistered:"){
        try {
            api.isRegisteredPersistent()
        } catch(e: InMobileException) {
            // An uninitialized SDK counts as not registered
            if (e.message == "SDK_NOT_INITIALIZED") {
                false
            } else {
                // Any other InMobileException message, and any other exception type, still escapes
                // the lambda into runWrapping.
                throw e
            }
        }
    }

    /**
     * ApiCore takes these in the opposite order, eulaAcceptance first and configurationKey second,
     * so swapping them here would silently mismatch.
     */
    override suspend fun generateRegistrationPayload(
        configurationKey: String,
        eulaAcceptance: Map<String, String>
    ): ByteArray = runWrapping("1002", "MMESuspendable:generateRegistrationPayload:"){
        api.generateRegistration(eulaAcceptance, configurationKey)
    }

    override suspend fun generateListRequestPayload(
        requestSelectionList: List<String>,
        version: String
    ): ByteArray = runWrapping(
        "1006",
        "MMESuspendable:generateListRequestPayload:"
    ) { api.generateListRequest(
            requestSelectionList, version
        )
    }

    /**
     * Mirrors generateListRequestPayload but sends a target version, toVersion, instead of a
     * version.
     */
    override suspend fun generateDeltaRequestPayload(
        requestSelectionList: List<String>,
        toVersion: String
    ): ByteArray = runWrapping(
        "1007",
        "MMESuspendable:generateDeltaRequestPayload:"
    ) { api.generateDeltaRequest(
            requestSelectionList, toVersion
        )
    }

    /**
     * May yield null, which the return type allows.
     */
    override suspend fun getListVersion(listId: String): String? = runWrapping(
        "1008",
        "MMESuspendable:getListVersion:"
    ) { api.getListVersion(listId) }


    override suspend fun handlePayload(
        inMobilePayload: ByteArray
    ): MutableMap<String, *> = runWrapping(
        "1009",
        "MMESuspendable:handlePayload:"
    ) {
        api.handlePayload(inMobilePayload)
    }

    /**
     * generateUnRegistration returns a result wrapper; getResultOrThrow unwraps the bytes or
     * throws inside the runWrapping block.
     */
    override suspend fun unRegister(): ByteArray = runWrapping("1010", "MMESuspendable:unRegister:"){
        val result = api.generateUnRegistration()
        result.getResultOrThrow()
    }

    /**
     * refreshState is passed through untouched.
     */
    override suspend fun getRootDetectionState(
        refreshState: Boolean
    ): RootLog? = runWrapping("1013", "MMESuspendable:getRootDetectionState:"){
        api.getRootDetectionState(refreshState)
    }

    override suspend fun getMalwareDetectionState(): MalwareLog? = runWrapping("1014","MMESuspendable:getMalwareDetectionState:"){
        api.getMalwareDetectionState()
    }

    /**
     * Unlike the update and destroy methods, this uses a block body, so runWrapping's value is
     * discarded and the function returns Unit.
     */
    override suspend fun whiteBoxCreateItem(
        identifier: String,
        value: ByteArray,
        policies: Array<WhiteboxPolicy>
    ) {
        runWrapping("1015","MMESuspendable:whiteBoxCreateItem:"){
            // The spread operator hands the policies array to ApiCore as varargs; an empty array
            // passes no policies.
            api.whiteBoxCreateItem(identifier, value, *policies)
        }
    }

    override suspend fun whiteBoxUpdateItem(
        identifier: String,
        value: ByteArray,
        policies: Array<WhiteboxPolicy>
    ) = runWrapping("1016","MMESuspendable:whiteBoxUpdateItem:"){
        api.whiteBoxUpdateItem(identifier, value, *policies)
    }

    override suspend fun whiteBoxReadItem(
        identifier: String,
        policies: Array<WhiteboxPolicy>
    ): ByteArray? = runWrapping("1017","MMESuspendable:whiteBoxReadItem:"){
        try {
            api.whiteBoxReadItem(identifier, *policies)
        } catch(e: InMobileException) {
            // A missing item is reported as null rather than an error
            if(e.message == "FILE_DOES_NOT_EXIST"){
                // The labeled return ends only the lambda, so null still comes back through
                // runWrapping rather than bypassing it.
                return@runWrapping null
            }

            throw e
        }
    }

    override suspend fun whiteBoxDestroyItem(
        identifier: String,
        policies: Array<WhiteboxPolicy>
    ) = runWrapping("1018", "MMESuspendable:whiteBoxDestroyItem:"){
        api.whiteBoxDestroyItem(identifier, *policies)
    }

    override suspend fun isBiometricsEnrolled(): Boolean = runWrapping("1024", "MMESuspendable:isBiometricsEnrolled:"){
       api.isBiometricsEnrolled()
    }

    /**
     * Starts the prompt with the caller's own callback. Results arrive through that callback, not
     * through this function's return value.
     */
    override suspend fun authenticate(
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo,
        authenticationCallback: BiometricPrompt.AuthenticationCallback
    ) = runWrapping("1022","MMESuspendable:authenticate:callback"){
        api.authenticate(activity, promptInfo, authenticationCallback)
    }

    /**
     * Suspends until the prompt reports success or a terminal error.
     */
    override suspend fun requireAuthentication(
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo
    ): BiometricPrompt.AuthenticationResult = runWrapping("1022","MMESuspendable:authenticate:sequential"){
        // Bridges the callback-based prompt into a suspending call
        val deferred = CompletableDeferred<BiometricPrompt.AuthenticationResult>()

        // A CompletableDeferred completes only once, so the first callback to fire decides the
        // outcome and later ones are ignored. onAuthenticationFailed leaves it open, since the
        // prompt stays open for another attempt after a rejected one.
        api.authenticate(activity,promptInfo, object: BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // The error code and message are folded into the exception text, and await
                // rethrows that exception inside runWrapping.
                deferred.completeExceptionally(Exception("onAuthenticationError: $errorCode, $errString"))
                super.onAuthenticationError(errorCode, errString)
            }

            // Only calls super. The deferred stays incomplete, so the coroutine keeps waiting
            // while the user retries.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                deferred.complete(result)
                super.onAuthenticationSucceeded(result)
            }
            })

        // If neither success nor error ever fires, this stays suspended.
        deferred.await()
    }

    /**
     * The nullable arguments customLog, transactionID, disclosureMap and eventType are forwarded
     * as given, including null.
     */
    override suspend fun generateLogPayload(
        logSelectionList: List<String>,
        customLog: Map<String, String>?,
        transactionID: String?,
        disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>?,
        eventType: MMEConstants.MLEventType?
    ): ByteArray = runWrapping("1004","MMESuspendable:generateLogPayload:"){
        api.generateLogPayload(
            logSelectionList,
            customLog,
            transactionID,
            disclosureMap,
            eventType
        )
    }

    override suspend fun generatePendingMessagesRequest(requestId: String): ByteArray = runWrapping("4004", "MMESuspendable:generatePendingMessagesRequest:"){
        api.generatePendingMessagesRequest(requestId)
    }

    /**
     * listIdsOfLogsToInclude and metadata are single strings here, passed to ApiCore without
     * parsing.
     */
    override suspend fun generateCustomerResponsePayload(
        inAuthenticateMessage: InAuthenticateMessage,
        listIdsOfLogsToInclude: String,
        metadata: String,
        acknowledgmentTransactionId: String
    ): ByteArray = runWrapping("4006","MMESuspendable:generateCustomerResponsePayload:"){
        api.generateCustomerResponsePayload(inAuthenticateMessage, listIdsOfLogsToInclude, metadata, acknowledgmentTransactionId)
    }

    override suspend fun generateUpdateDeviceTokenPayload(token: String): ByteArray = runWrapping("4013","MMESuspendable:generateUpdateDeviceTokenPayload:"){
        api.generateUpdateDeviceTokenPayload(token)
    }

    /**
     * Forwards the token so ApiCore can report whether it counts as already updated.
     */
    override suspend fun isDeviceTokenUpdated(token: String): Boolean = runWrapping("4014","MMESuspendable:isDeviceTokenUpdated:"){
        api.isDeviceTokenUpdated(token)
    }

    /**
     * The event type picks which local model state ApiCore looks up; a null result is allowed.
     */
    override suspend fun getLocalModelState(modelEvent: MMEConstants.MLEventType): MLScoringLog?  = runWrapping("6027","MMESuspendable:getLocalModelState:"){
        api.getLocalModelState(modelEvent)
    }
}
