/*
 * Holds the SDK's shared parts as lazily created singletons, so each is built on first request and
 * the same instance is handed out afterwards. One Moshi instance, one tracking-token repository
 * and one chat API client are created first. The realtime service and the chat provider are built
 * on top of them and share one listener manager. Building the chat provider also completes the
 * realtime service by giving it the message repository it needs for incoming messages. Realtime
 * events that parse messages therefore depend on the chat provider having been requested first.
 */
package com.dranebex.core

import android.content.Context
import com.dranebex.core.adapters.moshi.KusDateAdapter
import com.dranebex.core.listeners.KusListenerManager
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.services.KusPubnubService
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusChatProviderImpl
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.core.providers.KusPollerConfigProvider
import com.dranebex.core.providers.KusPushRegistrationProvider
import com.dranebex.core.repository.KusAutomationMetadataRepositoryImpl
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.KusCurrentUserRepository
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.repository.chat.KusAssistantRepository
import com.dranebex.core.repository.chat.KusChatMessageRepositoryImpl
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.repository.chat.KusUserRepository
import com.dranebex.core.utils.ChatAssistantRulesEngine
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** Builds the SDK's parts once and hands out the same instances. */
object KusServiceLocator {
    /**
     * The date adapter is added before Kotlin reflection, and the API client and realtime service
     * both parse with this one instance, so KusDate-qualified fields read the same everywhere.
     */
    private val kusMoshi: Moshi by lazy { Moshi.Builder().add(KusDateAdapter()).add(KotlinJsonAdapterFactory()).build() }
    private val trackingTokenRepository by lazy { KusTrackingTokenRepository() }
    private val api by lazy { KusClientChatApi(kusMoshi, trackingTokenRepository) }
    private val listenerManager by lazy { KusListenerManager() }
    /**
     * The realtime service needs the API client for its realtime settings and for message parsing,
     * and the listener manager to report events.
     */
    private val pubnubService by lazy { KusPubnubService(api, kusMoshi, listenerManager) }

    private val chatProvider: KusChatProvider by lazy {
        val userRepository = KusUserRepository(api)
        val messageRepository = KusChatMessageRepositoryImpl(api, pubnubService, userRepository)
        // Closes the loop between the realtime service, which is created before the message
        // repository, and the repository, which takes the service as a constructor argument. Until
        // this runs, the service's lateinit repository is unset.
        pubnubService.chatMessageRepository = messageRepository
        KusChatProviderImpl(
            moshi = kusMoshi,
            chatSettingRepository = KusChatSettingRepository(api),
            trackingTokenRepository = trackingTokenRepository,
            conversationRepository = KusConversationRepository(api, pubnubService),
            chatMessagesRepository = messageRepository,
            userRepository = userRepository,
            currentUserRepository = KusCurrentUserRepository(api),
            pubnubService = pubnubService,
            listenerManager = listenerManager,
            assistantRepository = KusAssistantRepository(api),
            chatAssistantRulesEngine = ChatAssistantRulesEngine(),
            automationMetadataRepository = KusAutomationMetadataRepositoryImpl(api),
        )
    }

    /**
     * Anonymous implementations with no overrides: they have only the interfaces' default members,
     * and the same object is returned on every call.
     */
    private val kbProvider = object : KusKbProvider {}
    private val pollerConfigProvider = object : KusPollerConfigProvider {}

    fun getChatProvider(context: Context): KusChatProvider = chatProvider

    fun getKBProvider(context: Context): KusKbProvider = kbProvider

    fun getPollerConfigProvider(): KusPollerConfigProvider = pollerConfigProvider

    /**
     * Unlike the other getters, each call builds a new provider around the shared realtime
     * service.
     */
    fun KusPushRegistrationProvider(context: Context): KusPushRegistrationProvider = KusPushRegistrationProvider(pubnubService)

    fun provideTrackingTokenRepository(context: Context): KusTrackingTokenRepository = trackingTokenRepository

    fun getMoshi(): Moshi = kusMoshi
}
