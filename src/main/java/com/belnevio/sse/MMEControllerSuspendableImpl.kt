/*
 * Exposes the SDK's suspendable operations by running each one inside runWrapping with its own
 * numeric code and a label naming the method. Each body then forwards to one of two collaborators:
 * ApiCore handles biometric authentication, malware and root state, the list version and the
 * white-box items, while MMECommon handles logs, initiate, unregister, list updates, the device
 * token and customer responses. Several forwards reorder their arguments to match the delegate's
 * parameter order. sendLogs is the only method that touches shared state: it uploads UBA data
 * under MMEController.lockUba before the logs go out.
 */
package com.belnevio.sse

import android.os.Build
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.belnevio.InAuthenticateMessage
import com.belnevio.InMobileException
import com.belnevio.MMEConstants.DISCLOSURES
import com.belnevio.MMEConstants.MLEventType
import com.belnevio.MMEController
import com.belnevio.MMEControllerSuspendable
import com.belnevio.MalwareLog
import com.belnevio.RootLog
import com.belnevio.WhiteboxPolicy
import com.belnevio.errorIM
import com.belnevio.sse.core.api.ApiCore
import com.belnevio.sse.utilities.runWrapping
import com.belnevio.uba.UbaProvider

/**
 * Implementation of [MMEControllerSuspendable] that runs each call through [runWrapping]
 * with its own error code, delegating to [ApiCore] or [MMECommon].
 */
class MMEControllerSuspendableImpl(
    private val apiCore: ApiCore,
    private val delegate: MMECommon
) : MMEControllerSuspendable {

    // region AUTHENTICATION
    override suspend fun authenticate(
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo,
        authenticationCallback: BiometricPrompt.AuthenticationCallback
    ) = runWrapping("7018", "MMEControllerSuspendable:authenticate") {
        // Below API 23 (M), the call never reaches apiCore. It throws InMobileException with code
        // 1510 inside the runWrapping block instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            apiCore.authenticate(activity, promptInfo, authenticationCallback)
        } else {
            throw InMobileException(
                "UNSUPPORTED_OS_VERSION",
                "1510",
                "Device API is not supported"
            )
        }
    }
    // endregion AUTHENTICATION

    // region LOGS
    override suspend fun sendLogs(
        transactionId: String,
        logsToUpload: List<String>?,
        customLogMap: Map<String, String>,
        url: String,
        disclosuresMap: Map<DISCLOSURES, Boolean>,
        eventType: MLEventType
    ) = runWrapping("7002", "MMEControllerSuspendable:sendLogs") {
        // Upload pending UBA data before sending the logs
        if (UbaProvider.getInstance() != null) {
            // Taking MMEController.lockUba serialises this upload with any other code that
            // synchronises on the same lock object.
            synchronized(MMEController.lockUba) {
                try {
                    // The instance is read again under the lock and called with ?., so if
                    // getInstance returns null here, the upload is skipped and no exception is
                    // raised.
                    val uba = UbaProvider.getInstance()
                    uba?.upload()
                } catch (e: Exception) {
                    // A failed upload must not stop the logs from being sent
                }
            }
        }

        // A null logsToUpload becomes an empty list. transactionId moves from first place to after
        // url to match the delegate's parameter order.
        delegate.sendLogs(
            logsToUpload ?: listOf(),
            customLogMap, url, transactionId, disclosuresMap, eventType
        )
    }

    override suspend fun sendCustomLog(
        serverURL: String,
        customLogMap: Map<String, String>,
        transactionId: String,
        disclosureMap: Map<DISCLOSURES, Boolean>,
        eventType: MLEventType
    ) = runWrapping("7003", "MMEControllerSuspendable:sendCustomLog") {
        // The delegate takes the map first, then transactionId, then serverURL, so the order
        // differs from this method's own parameters.
        delegate.sendCustomLog(customLogMap, transactionId, serverURL, disclosureMap, eventType)
    }

    // endregion LOGS

    // region SECURITY
    override suspend fun getMalwareDetectionState() =
        runWrapping("7008", "MMEControllerSuspendable:getMalwareDetectionState") {
            // Forwarded unchanged; the state value comes entirely from apiCore.
            apiCore.getMalwareDetectionState()
        }

    override suspend fun getPendingMessagesFromServer(transactionId: String, url: String) =
        runWrapping("3008", "MMEControllerSuspendable:getPendingMessagesFromServer") {
            // url and transactionId swap places here. Code 3008 is also used by updateDeviceToken,
            // so only the label tells the two apart.
            delegate.getPendingMessagesFromServer(url, transactionId)
        }

    override suspend fun getRootDetectionState(enableRemoteLogging: Boolean) =
        runWrapping("7007", "MMEControllerSuspendable:getRootDetectionState") {
            // The remote-logging flag passes straight through to apiCore.
            apiCore.getRootDetectionState(enableRemoteLogging)
        }
    // endregion SECURITY

    // region REGISTER AND INITIATE
    override suspend fun initiate(
        transactionId: String,
        url: String,
        message: String,
        customLogMap: Map<String, String>,
        eventType: String,
        miniProfile: ByteArray,
        priority: String
    ) = runWrapping("7000", "MMEControllerSuspendable:initiate") {
        // miniProfile moves to second place, and priority comes before eventType, which is the
        // reverse of this method's parameter order.
        delegate.initiate(
            transactionId, miniProfile, message, url, customLogMap,
            priority, eventType
        )
    }

    override suspend fun unregister(transactionId: String) =
        runWrapping<Unit>("7001", "MMEControllerSuspendable:unregister") {
            // getResultOrThrow unwraps the delegate's result, so a failure surfaces as a throw
            // inside runWrapping.
            delegate.unregister(transactionId).getResultOrThrow()
        }
    // endregion REGISTER AND INITIATE

    // region MAINTENANCE
    override suspend fun requestListVersion(transactionId: String) =
        runWrapping<String>("7004", "MMEControllerSuspendable:requestListVersion") {
            // A null list version is replaced by the errorIM call with MISSING_SIGFILE and 1241.
            // The explicit String type argument sets the result type of the elvis expression.
            apiCore.getListVersion(transactionId)
                ?: errorIM("MISSING_SIGFILE", "1241", "Could not find a valid sigfile")
        }

    override suspend fun requestListUpdate(
        sigListName: String,
        sigListVersions: List<String>,
        transactionId: String
    ) = runWrapping("7005", "MMEControllerSuspendable:requestListUpdate") {
        // The delegate takes the versions first, then transactionId, with sigListName last.
        @Suppress("UNCHECKED_CAST")
        delegate.requestListUpdate(
            sigListVersions,
            transactionId,
            sigListName
        )
    }

    override suspend fun updateDeviceToken(token: String, transactionId: String) =
        runWrapping<Unit>("3008", "MMEControllerSuspendable:updateDeviceToken") {
            // Typed as Unit, so the caller gets no value back from the token update.
            delegate.updateDeviceToken(token, transactionId)
        }
    // endregion MAINTENANCE

    // region WHITE BOX
    @Suppress("UNCHECKED_CAST")
    override suspend fun whiteBoxCreateItem(
        alias: String,
        data: ByteArray,
        policies: Array<out WhiteboxPolicy>
    ) = runWrapping("7011", "MMEControllerSuspendable:whiteBoxCreateItem") {
        // The spread operator passes the policy array's elements as varargs; an empty array passes
        // no policies.
        apiCore.whiteBoxCreateItem(alias, data, *policies)
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun whiteBoxReadItem(
        alias: String,
        policies: Array<out WhiteboxPolicy>
    ) = runWrapping("7012", "MMEControllerSuspendable:whiteBoxReadItem") {
        // Reads the item under the same alias and spread policies used when it was created.
        apiCore.whiteBoxReadItem(alias, *policies)
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun whiteBoxUpdateItem(
        alias: String,
        data: ByteArray,
        policies: Array<out WhiteboxPolicy>
    ) = runWrapping("7013", "MMEControllerSuspendable:whiteBoxUpdateItem") {
        // Same alias and policy spreading as whiteBoxCreateItem, with the new data replacing the
        // stored bytes.
        apiCore.whiteBoxUpdateItem(alias, data, *policies)
    }

    override suspend fun whiteBoxDestroyItem(alias: String, policies: Array<out WhiteboxPolicy>) =
        runWrapping("7014", "MMEControllerSuspendable:whiteBoxDestroyItem") {
            // Destroys the item under the given alias, with the policies passed as varargs.
            apiCore.whiteBoxDestroyItem(alias, *policies)
        }
    // endregion WHITE BOX

    // region RESPOND
    override suspend fun sendCustomerResponse(
        transactionId: String,
        message: InAuthenticateMessage,
        responseText: String,
        callbackUrl: String,
        customerUid: String
    ) = runWrapping("3001", "MMEControllerSuspendable:sendCustomerResponse") {
        // Unlike the other delegate calls, the arguments go through in the same order they were
        // received.
        @Suppress("UNCHECKED_CAST")
        delegate.sendCustomerResponse(
            transactionId,
            message,
            responseText,
            callbackUrl,
            customerUid
        )
    }
    // endregion RESPOND
}
