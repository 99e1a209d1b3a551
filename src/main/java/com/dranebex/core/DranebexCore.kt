/*
 * Keeps one process-wide SDK core that callers reach through the companion: init calls
 * DranebexCoreManager.verifyApiKeyAndGetOrgInfo, builds a core for the returned org, releases any
 * earlier instance and registers a network callback, and getInstance hands that core back or
 * throws. Instance methods build URLs from the org name and the shared options and hand work to
 * providers from KusServiceLocator. The override methods first write the choice into the
 * companion's dranebexOptions and then delegate to the chat provider. The network callback ignores
 * its first onAvailable, waits five seconds on later ones before asking the chat provider to check
 * PubNub, and records a disconnect on loss.
 */
package com.dranebex.core

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.exception.KusNotInitializedException
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.chat.KusActiveAssistant
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.network.services.PersistedDisconnectStatusManager
import com.dranebex.core.network.services.PubNubConnectionStatus
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.core.providers.KusPollerConfigProvider
import com.dranebex.core.providers.KusPushRegistrationProvider
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusLogLevel
import com.dranebex.core.utils.log.Tags
import com.squareup.moshi.Moshi
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("LongParameterList")
class DranebexCore private constructor(
    private val application: Application,
    internal val orgId: String,
    internal val orgName: String,
    private val kbTopLevelDomain: String,
) {
    val context: Context
        get() = application.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the others; cleanup cancels this scope,
     * so reconnect checks still waiting are dropped and later launches on it never run.
     */
    internal val lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun kbBaseUrl(domain: String?): String =
        "https://${domain ?: orgName}.${DranebexCoreManager.kbHostDomain()}.$kbTopLevelDomain"

    internal fun baseUrl(): String = dranebexOptions?.apiBaseUrl ?: "https://$orgName.api.${Companion.hostDomain()}"

    fun logOut() {
        kusChatProvider().logOut()
    }

    fun kusChatProvider(): KusChatProvider {
        return KusServiceLocator.getChatProvider(context)
    }

    fun kusKbProvider(): KusKbProvider {
        return KusServiceLocator.getKBProvider(context)
    }

    fun kusPollingConfigProvider(): KusPollerConfigProvider {
        return KusServiceLocator.getPollerConfigProvider()
    }

    fun kusPushRegistrationProvider(): KusPushRegistrationProvider {
        return KusServiceLocator.KusPushRegistrationProvider(context)
    }

    internal fun kusTrackingTokenRepository(): KusTrackingTokenRepository {
        return KusServiceLocator.provideTrackingTokenRepository(context)
    }

    internal fun moshi(): Moshi {
        return KusServiceLocator.getMoshi()
    }

    internal fun updateCoreOptions(
        chatActiveAssistant: KusActiveAssistant,
    ) {
        // When no options exist yet, a fresh set is built from the current hostDomain() and
        // logLevel(), both of which fall back to their defaults; only chatActiveAssistant is then
        // replaced.
        val options = DranebexCoreOptions.Builder(hostDomain = hostDomain(), logLevel = logLevel()).build()
        dranebexOptions = (dranebexOptions ?: options).copyWith(
            chatActiveAssistant = chatActiveAssistant,
        )
    }

    /**
     * The id is written into the options before the provider call, so it stays stored even when
     * the provider returns an error.
     */
    suspend fun overrideAssistant(assistantId: String): KusResult<KusAssistant> {
        val options = DranebexCoreOptions.Builder(hostDomain = hostDomain(), logLevel = logLevel()).build()
        dranebexOptions = (dranebexOptions ?: options).copyWith(
            chatActiveAssistant = KusActiveAssistant.WithId(assistantId),
        )
        return kusChatProvider().overrideAssistant(assistantId)
    }

    /**
     * Unlike the other overrides, the result is nullable, mirroring what the chat provider
     * returns.
     */
    suspend fun changeActiveAssistant(
        activeAssistant: KusActiveAssistant,
    ): KusResult<KusAssistant>? {
        val options = DranebexCoreOptions.Builder(hostDomain = hostDomain(), logLevel = logLevel()).build()
        dranebexOptions = (dranebexOptions ?: options).copyWith(
            chatActiveAssistant = activeAssistant,
        )
        return kusChatProvider().changeActiveAssistant(activeAssistant = activeAssistant)
    }

    suspend fun overrideBrand(
        brandId: String,
    ): KusResult<KusChatSetting> {
        val options = DranebexCoreOptions.Builder(hostDomain = hostDomain(), logLevel = logLevel()).build()
        dranebexOptions = (dranebexOptions ?: options).copyWith(
            chatSettingId = brandId,
        )
        return kusChatProvider().overrideBrand(brandId)
    }

    /**
     * A null scheduleId is stored as null in the options and passed to the provider unchanged.
     */
    suspend fun overrideBusinessSchedule(scheduleId: String?): KusResult<KusSchedule?> {
        val options = DranebexCoreOptions.Builder(hostDomain = hostDomain(), logLevel = logLevel()).build()
        dranebexOptions = (dranebexOptions ?: options).copyWith(
            businessScheduleId = scheduleId,
        )
        return kusChatProvider().overrideBusinessSchedule(scheduleId)
    }

    suspend fun getAiAgentInitialMessage(): KusResult<String?> {
        return kusChatProvider().getAiAgentInitialMessage()
    }

    /**
     * Needs at least one identifier. With no stored token, or an unverified one, the answer is
     * Success(false) rather than an error.
     */
    fun isLoggedIn(userEmail: String? = null, userId: String? = null): KusResult<Boolean> {
        if (userEmail == null && userId == null) {
            return KusResult.Error(KusApplicationException("Provide at least one of email or externalId"))
        }

        val storedToken = kusTrackingTokenRepository().getToken() ?: return KusResult.Success(false)
        if (!storedToken.verified) return KusResult.Success(false)

        val externalIdMatch = userId?.let {
            storedToken.externalId.equals(it, ignoreCase = true)
        } ?: false
        val emailMatch = userEmail?.let {
            storedToken.email.equals(it, ignoreCase = true)
        } ?: false

        // A match on either the email or the external id counts as logged in
        return KusResult.Success(emailMatch || externalIdMatch)
    }

    companion object {
        private const val NETWORK_RECONNECT_DELAY_MS = 5000L

        @Volatile
        private var instance: DranebexCore? = null

        @Volatile
        internal var dranebexOptions: DranebexCoreOptions? = null

        /**
         * Companion-wide scope with its own SupervisorJob; cleanup never cancels it, unlike each
         * instance's lifecycleScope.
         */
        private val job = SupervisorJob()
        private val scope = CoroutineScope(Dispatchers.Default + job)
        /**
         * Serialises init against getInstance, so a caller never sees a core whose observers are
         * half set up.
         */
        private val lock = ReentrantLock()

        fun init(
            application: Application,
            apiKey: String,
            dranebexCoreOptions: DranebexCoreOptions? = null,
        ): KusResult<Boolean> {
            // Options are stored before the key check, so hostDomain() and logLevel() already
            // reflect them during verification and remain set if it throws.
            lock.withLock {
                dranebexOptions = dranebexCoreOptions
                KusLog.kusLogInfo("Initialising Dranebex SDK")
                val res = DranebexCoreManager.verifyApiKeyAndGetOrgInfo(apiKey)

                val core = DranebexCore(
                    application = application,
                    res.orgId,
                    res.orgName,
                    if (res.podName == "prod2") {
                        "support"
                    } else {
                        "help"
                    },
                )
                // The previous instance's network callback and scope are released first.
                instance?.cleanup()
                instance = core
                // Runs after the swap, so only the current instance owns a registered callback.
                core.setupLifecycleObservers()

                scope.launch { }
                return KusResult.Success(true)
            }
        }

        fun getInstance(): DranebexCore{
            lock.withLock {
                // Before init, or if init threw, this throws KusNotInitializedException instead of
                // returning null.
                return instance ?: throw KusNotInitializedException("Dranebex is not initialized")
            }
        }

        internal fun hostDomain(): String =
            dranebexOptions?.hostDomain ?: "kustomerapp.com"

        fun logLevel(): KusLogLevel =
            dranebexOptions?.logLevel ?: KusLogLevel.Error
    }

    /**
     * Kept so cleanup can unregister exactly the callback that was registered.
     */
    private var registeredNetworkCallback: ConnectivityManager.NetworkCallback? = null

    private fun setupLifecycleObservers() {
        val connectivityManager =
            application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Local to this setup call and captured by the callback, so each new core skips its own
        // first notification.
        var isFirstNetworkNotification = true

        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // The first notification reports the current network, not a reconnect
                if (isFirstNetworkNotification) {
                    isFirstNetworkNotification = false
                    return
                }

                // The five-second delay lets the connection settle before PubNub is checked;
                // running on lifecycleScope means cleanup cancels a pending check.
                lifecycleScope.launch {
                    delay(NETWORK_RECONNECT_DELAY_MS)
                    KusLog.kusLogDebug("${Tags.PUBNUB_RECOVERY} Network connectivity restored, checking PubNub connection")
                    // The exception is caught and logged so a failed check ends inside this
                    // coroutine.
                    try {
                        kusChatProvider().checkPubNubConnectionAndReconnectIfNeeded(null)
                    } catch (e: Exception) {
                        KusLog.kusLogError("${Tags.PUBNUB_RECOVERY} Error checking PubNub connection on network restore", e)
                    }
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                // Records the loss so it outlasts this callback for later recovery logic.
                PersistedDisconnectStatusManager.addNetworkDisconnectStatus(PubNubConnectionStatus.Disconnected)
            }
        }

        try {
            val request = NetworkRequest.Builder().build()
            // Stored before registering so that cleanup can find it.
            registeredNetworkCallback = networkCallback
            connectivityManager.registerNetworkCallback(
                request,
                networkCallback,
            )
        } catch (e: Exception) {
            KusLog.kusLogError("${Tags.PUBNUB_RECOVERY} Error occurred while registering network callback", e)
        }
    }

    /**
     * The field is cleared only when unregistering succeeds; the scope is cancelled either way.
     */
    internal fun cleanup() {
        registeredNetworkCallback?.let {
            try {
                val connectivityManager =
                    application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(it)
                registeredNetworkCallback = null
            } catch (e: Exception) {
                KusLog.kusLogError("${Tags.PUBNUB_RECOVERY} Error occurred while unregistering network callback", e)
            }
        }
        // A cancelled scope cannot start new work, so this core is finished once cleanup returns.
        lifecycleScope.cancel()
    }
}
