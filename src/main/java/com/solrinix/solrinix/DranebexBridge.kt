/*
 * Connects a React Native JavaScript layer to the DranebexCore chat SDK. Each @JvmStatic entry
 * point launches a coroutine on a main-thread scope, gets the SDK chat provider, calls it, and
 * turns every KusResult into a promise resolve or a reject with a KUS_* code. Conversations and
 * messages are flattened into React Native maps and arrays, partly by reading SDK model fields
 * through reflection. Push-token registration runs as one job per token with a shared callback
 * list and growing retry delays, and keeps a pending token that a later successful logIn submits
 * again. Chat events reach callers through a listener set: one internal SDK listener is attached
 * when the set becomes non-empty and removed when it empties.
 */
package com.solrinix.solrinix

import android.content.Context
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.fullstory.FS
import com.dranebex.core.DranebexCore
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.asPushMessage
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object DranebexBridge {

    private const val TAG = "DranebexBridge"
    /**
     * This counts retries, not attempts. Registration runs up to MAX + 1 = 4 passes, which is the
     * maxAttempts shown in the attempt log line.
     */
    private const val MAX_PUSH_TOKEN_REGISTRATION_RETRIES = 3
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in the scope.
     * Dispatchers.Main runs every launched body on the main thread, so state changed inside these
     * coroutines is changed on one thread, between suspension points.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the callers registered through addListener. The copy-on-write set ignores duplicate
     * adds and allows iteration while listeners are added or removed.
     */
    internal val listeners = CopyOnWriteArraySet<DranebexChatEventListener>()
    /**
     * This is the SDK listener currently attached, and listenerProvider is the provider it was
     * added to. Both are set together after a successful attach and cleared together on detach or
     * on a failed attach.
     */
    private var internalListener: KusChatListener? = null
    private var listenerProvider: KusChatProvider? = null
    /**
     * The conversation whose typing status is subscribed. It is recorded only after the SDK
     * reports success, and at most one is tracked.
     */
    private var subscribedTypingConversationId: String? = null
    /**
     * A token that could not be registered yet. It is set when the SDK is not initialized, when no
     * conversation exists, or when every pass fails. It is cleared only on a Success or Loading
     * result, and it is submitted again after logIn.
     */
    private var pendingDeviceToken: String? = null
    /**
     * Job and token of the registration in flight. Both return to null when that job finishes, so
     * the next request for the same token starts a new run instead of joining a finished one.
     */
    internal var pushTokenRegistrationJob: Job? = null
    internal var pushTokenRegistrationToken: String? = null
    /**
     * Written by setCurrentlyViewingConversationId outside the scope, so it is set from whichever
     * thread calls that method.
     */
    private var currentlyViewingConversationId: String? = null
    /**
     * Completion callbacks waiting on a registration. The job that finishes drains them in one
     * batch, whatever token each one was queued with.
     */
    internal val pushTokenRegistrationCallbacks: MutableList<(Boolean) -> Unit> = mutableListOf()
    /**
     * The wait after retry n is element n: 5 s after the first failed pass, 15 s after the second
     * and 30 s after the third, so the longest run waits 50 s in total. getOrElse falls back to
     * the last value if the retry count ever grows past the list.
     */
    private val pushTokenRetryDelaysMs = listOf(5_000L, 15_000L, 30_000L)

    /**
     * Converts SDK timestamp values for the JS side. A Date, or a Long of epoch milliseconds,
     * becomes an ISO-8601 instant; for example, 1500 gives one and a half seconds past the epoch,
     * with a .500 fraction and a Z suffix. Strings pass through unchanged, and any other value
     * uses toString.
     */
    private fun toIsoString(value: Any?): String? {
        return try {
            when (value) {
                null -> null
                is java.util.Date -> java.time.Instant.ofEpochMilli(value.time).toString()
                is Long -> java.time.Instant.ofEpochMilli(value).toString()
                is String -> value
                else -> value.toString()
            }
        } catch (_: Throwable) {
            // Reached when building the Instant throws, for example for a millisecond value
            // outside the range Instant supports. The raw toString is returned instead of failing
            // the whole conversion.
            value?.toString()
        }
    }

    /**
     * Deduplicates push-token registration. The callback is queued first; then the request either
     * joins a run already going for the same token, or cancels the current run and starts a new
     * one. The callback receives true on success and false otherwise.
     */
    private fun requestPushTokenRegistration(
        token: String,
        source: String,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // Runs on the main dispatcher, so the check and update of the job fields below happen
        // without another request running in between.
        scope.launch {
            if (callback != null) {
                // Queued before the duplicate check, so a caller that joins an existing run is
                // answered by that run.
                pushTokenRegistrationCallbacks.add(callback)
            }
            // A running registration for the same token answers every waiting callback
            if (pushTokenRegistrationToken == token && pushTokenRegistrationJob?.isActive == true) {
                return@launch
            }
            // A run for a different token is cancelled. The callbacks it had collected stay in the
            // shared list and are answered by the new run with the new token's result.
            pushTokenRegistrationJob?.cancel()
            pushTokenRegistrationToken = token
            // A child of the outer launch. Main dispatches it later, so this assignment completes
            // before the child body can reset the field to null.
            pushTokenRegistrationJob = launch {
                val success = registerDeviceTokenWithRetryInternal(token, source)
                // The list is copied and cleared before any callback runs, so a callback that
                // starts a new request queues into a fresh list rather than the one being
                // iterated.
                val callbacks = pushTokenRegistrationCallbacks.toList()
                pushTokenRegistrationCallbacks.clear()
                // Reset before the callbacks run, so any request they make starts a new
                // registration instead of joining this finished one.
                pushTokenRegistrationToken = null
                pushTokenRegistrationJob = null
                callbacks.forEach { it(success) }
            }
        }
    }

    /**
     * Registers the token with retries and returns true once the SDK accepts it. Each pass first
     * checks that at least one conversation exists. A definite "none" waits and retries without
     * calling the SDK, while an error or exception in the check counts as unknown and registration
     * is tried anyway. Both kinds of wait share one attempt counter, so at most four passes run.
     */
    internal suspend fun registerDeviceTokenWithRetryInternal(
        token: String,
        source: String
    ): Boolean {
        // Returns false at once, with no retry. The stored token is picked up by
        // registerPendingDeviceToken after a later successful logIn.
        if (!isInitialized()) {
            FS.log_w(TAG, "registerDeviceTokenWithRetry: Not initialized yet (source=$source) - queueing token")
            pendingDeviceToken = token
            return false
        }

        val provider = DranebexCore.getInstance().kusPushRegistrationProvider()

        var attempt = 0
        val maxAttempts = MAX_PUSH_TOKEN_REGISTRATION_RETRIES + 1

        while (attempt <= MAX_PUSH_TOKEN_REGISTRATION_RETRIES) {
            // The check has three outcomes: true when the first conversation page holds an entry;
            // false when the fetch succeeds with an empty or null list; null when the fetch
            // errors, is still loading, or throws.
            val hasConversations = try {
                val conversationsResult = DranebexCore.getInstance().kusChatProvider().fetchConversations(1, 1)
                when (conversationsResult) {
                    is KusResult.Success -> conversationsResult.dataOrNull?.isNotEmpty() == true
                    else -> null
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (_: Throwable) {
                null
            }

            // Only a definite false waits here. A null result falls through to the registration
            // attempt below.
            if (hasConversations == false) {
                FS.log_w(TAG, "registerDeviceTokenWithRetry: No conversations yet; waiting to register (source=$source)")
                pendingDeviceToken = token
                if (attempt < MAX_PUSH_TOKEN_REGISTRATION_RETRIES) {
                    // When every pass finds no conversation, the SDK registration is never called,
                    // and the fourth pass returns false with the token still stored.
                    val delayMs = pushTokenRetryDelaysMs.getOrElse(attempt) { pushTokenRetryDelaysMs.last() }
                    FS.log_w(TAG, "registerDeviceTokenWithRetry: Retrying conversation check in ${delayMs}ms (source=$source)")
                    kotlinx.coroutines.delay(delayMs)
                    // Incremented here because continue skips the increment at the bottom of the
                    // loop.
                    attempt++
                    continue
                } else {
                    FS.log_e(TAG, "registerDeviceTokenWithRetry: No conversations after max retries (source=$source) - keeping token pending")
                    return false
                }
            }

            try {
                FS.log_d(TAG, "registerDeviceTokenWithRetry: Attempt ${attempt + 1}/$maxAttempts (source=$source)")
                // Loading counts as success and also clears the pending token. Only an Error
                // result or a thrown exception falls through to a retry.
                when (val result = provider.registerDeviceToken(token)) {
                    is KusResult.Success -> {
                        FS.log_d(TAG, "registerDeviceTokenWithRetry: ✅ Device token registered successfully")
                        pendingDeviceToken = null
                        return true
                    }
                    is KusResult.Loading -> {
                        FS.log_d(TAG, "registerDeviceTokenWithRetry: Registration in progress (treating as success)")
                        pendingDeviceToken = null
                        return true
                    }
                    is KusResult.Error -> {
                        FS.log_e(TAG, "registerDeviceTokenWithRetry: ❌ Failed - ${result.exception?.message}")
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                FS.log_e(TAG, "registerDeviceTokenWithRetry: ❌ Exception - ${e.message}")
            }

            // No delay follows the last pass, so the method returns right after the fourth
            // failure.
            if (attempt < MAX_PUSH_TOKEN_REGISTRATION_RETRIES) {
                val delayMs = pushTokenRetryDelaysMs.getOrElse(attempt) { pushTokenRetryDelaysMs.last() }
                FS.log_w(TAG, "registerDeviceTokenWithRetry: Retrying in ${delayMs}ms (source=$source)")
                kotlinx.coroutines.delay(delayMs)
            }

            attempt++
        }

        FS.log_e(TAG, "registerDeviceTokenWithRetry: ❌ Failed after max retries (source=$source) - keeping token pending")
        // The token is kept so that logIn can submit it again later.
        pendingDeviceToken = token
        return false
    }

    /**
     * Callbacks for chat events. The conversationId in onUnreadCountChanged may be null, as may
     * the agent names and the userId.
     */
    interface DranebexChatEventListener {
        fun onChatMessageReceived(conversationId: String, message: KusChatMessage)
        fun onUnreadCountChanged(conversationId: String?, unreadCount: Int)
        fun onAgentJoined(conversationId: String, agentName: String?, userId: String?)
        fun onConversationCreated(conversationId: String)
        fun onConversationEnded(conversationId: String)
        fun onAgentTyping(conversationId: String, agentDisplayName: String?)
        fun onAgentStoppedTyping(conversationId: String, agentDisplayName: String?)
    }

    /**
     * Any throw from DranebexCore.getInstance counts as not initialized; no other SDK state is
     * checked.
     */
    @JvmStatic
    fun isInitialized(): Boolean =
        try { DranebexCore.getInstance(); true } catch (_: Throwable) { false }

    @JvmStatic
    fun logIn(jwt: String, promise: Promise) {
        // Resolves a map with id and email, and each key is present only when the SDK returned a
        // non-null value. Error and Loading both reject with KUS_LOGIN_ERROR, and a thrown
        // exception rejects with its message.
        scope.launch {
            // chatProviderOrReject has already rejected the promise when it returns null, so only
            // a return is needed here.
            val chatProvider = chatProviderOrReject(promise) ?: return@launch
            try {
                when (val r = chatProvider.logIn(jwt)) {
                    is KusResult.Success -> {
                        val identified = r.dataOrNull
                        val map = Arguments.createMap()
                        identified?.customerId?.let { map.putString("id", it) }
                        identified?.email?.let { map.putString("email", it) }

                        // This only schedules registration of the pending token and does not wait
                        // for it, so the promise resolves without knowing that outcome.
                        registerPendingDeviceToken()

                        promise.resolve(map)
                    }
                    is KusResult.Error -> promise.reject("KUS_LOGIN_ERROR", "Login failed: ${r.exception?.message}")
                    is KusResult.Loading -> promise.reject("KUS_LOGIN_ERROR", "Login still loading")
                }
            } catch (e: Throwable) {
                promise.reject("KUS_LOGIN_ERROR", e.message)
            }
        }
    }

    @JvmStatic
    fun logOut(promise: Promise) {
        scope.launch {
            try {
                // Resolves null on success. Any throw, including one from getInstance, rejects
                // with KUS_LOGOUT_ERROR.
                DranebexCore.getInstance().logOut()
                promise.resolve(null)
            } catch (e: Throwable) {
                promise.reject("KUS_LOGOUT_ERROR", e.message)
            }
        }
    }

    @JvmStatic
    fun isLoggedIn(userId: String, promise: Promise) {
        scope.launch {
            try {
                val core = DranebexCore.getInstance()
                // Never rejects. A throw, an Error or Loading result, or a null data value all
                // resolve false; only data that is exactly true resolves true.
                val loggedIn = runCatching { core.isLoggedIn(userId = userId).dataOrNull == true }.getOrDefault(false)
                promise.resolve(loggedIn)
            } catch (_: Throwable) {
                promise.resolve(false)
            }
        }
    }

    @JvmStatic
    fun restartPubNubConnection(jwt: String, promise: Promise) {
        scope.launch {
            // The provider is looked up once, before logOut, and reused for the logIn and init
            // calls that follow.
            val chatProvider = chatProviderOrReject(promise) ?: return@launch
            try {
                FS.log_d(TAG, "restartPubNubConnection: Starting PubNub reconnection...")

                // A failed logOut is tolerated, so the restart still tries a fresh login.
                try {
                    DranebexCore.getInstance().logOut()
                    FS.log_d(TAG, "restartPubNubConnection: Logout successful")
                } catch (e: Throwable) {
                    FS.log_w(TAG, "restartPubNubConnection: Logout failed (may not be logged in): ${e.message}")
                }

                // Fixed half-second pauses separate logout, login and init, so each restart takes
                // at least one extra second.
                kotlinx.coroutines.delay(500)

                when (val loginResult = chatProvider.logIn(jwt)) {
                    is KusResult.Success -> {
                        FS.log_d(TAG, "restartPubNubConnection: Login successful")
                    }
                    is KusResult.Error -> {
                        FS.log_e(TAG, "restartPubNubConnection: ❌ Login failed during restart")
                        promise.reject("KUS_RESTART_ERROR", "Login failed during PubNub restart: ${loginResult.exception?.message}")
                        return@launch
                    }
                    is KusResult.Loading -> {
                        FS.log_e(TAG, "restartPubNubConnection: ❌ Login still loading")
                        promise.reject("KUS_RESTART_ERROR", "Login still loading during PubNub restart")
                        return@launch
                    }
                }

                kotlinx.coroutines.delay(500)

                // init runs only after a successful login, and the promise resolves once init
                // returns. A throw from init rejects with KUS_RESTART_ERROR.
                chatProvider.init()

                FS.log_d(TAG, "restartPubNubConnection: ✅ PubNub connection restarted successfully")
                promise.resolve(null)
            } catch (e: Throwable) {
                FS.log_e(TAG, "restartPubNubConnection: ❌ Failed to restart PubNub: ${e.message}")
                promise.reject("KUS_RESTART_ERROR", "Failed to restart PubNub: ${e.message}")
            }
        }
    }

    @JvmStatic
    fun fetchConversation(promise: Promise) {
        scope.launch {
            val chatProvider = chatProviderOrReject(promise) ?: return@launch
            try {
                // Unlike getLatestConversationWithMessages, this entry point calls init before
                // fetching.
                chatProvider.init()

                // Resolves a map holding only the first conversation's id, or null when the list
                // is empty or absent.
                when (val result = chatProvider.fetchConversations(1, 1)) {
                    is KusResult.Success -> {
                        val convs = result.dataOrNull ?: emptyList()
                        if (convs.isNotEmpty()) {
                            val conv = convs[0]
                            val id = conv.id
                            val map = Arguments.createMap()
                            map.putString("id", id)
                            promise.resolve(map)
                        } else {
                            promise.resolve(null)
                        }
                    }
                    is KusResult.Error -> promise.reject("KUS_CONV_FETCH_ERROR", "Failed to fetch conversations: ${result.exception?.message}")
                    is KusResult.Loading -> promise.reject("KUS_CONV_LOADING", "Fetch conversations still loading")
                }
            } catch (e: Throwable) {
                promise.reject("KUS_CONV_EXCEPTION", e.message)
            }
        }
    }

    @JvmStatic
    fun getLatestConversationWithMessages(promise: Promise) {
        // Resolves an object with conversation and messages for the first conversation returned,
        // or null when there is none. Each stage rejects with its own code, so JS can tell a
        // failed conversation fetch from a failed message fetch.
        scope.launch {
            val chatProvider = chatProviderOrReject(promise) ?: return@launch
            try {
                val convResult = chatProvider.fetchConversations(1, 1)
                val convs = when (convResult) {
                    is KusResult.Success -> convResult.dataOrNull ?: emptyList()
                    is KusResult.Error -> {
                        promise.reject("KUS_CONV_FETCH_ERROR", "Failed to fetch conversations: ${convResult.exception?.message}")
                        return@launch
                    }
                    is KusResult.Loading -> {
                        promise.reject("KUS_CONV_LOADING", "Fetch conversations still loading")
                        return@launch
                    }
                }

                if (convs.isEmpty()) {
                    promise.resolve(null)
                    return@launch
                }

                val conv = convs[0]
                val convId = conv.id

                val convMap = Arguments.createMap()
                convMap.putString("id", convId)
                // Each optional timestamp and flag is wrapped separately, so one failing accessor
                // drops only its own key. A null value leaves the key unset rather than writing
                // null.
                runCatching { conv.createdAt?.let { convMap.putString("createdAt", toIsoString(it)) } }
                runCatching { conv.lastMessageAt?.let { convMap.putString("lastMessageAt", toIsoString(it)) } }
                runCatching { conv.lockedAt?.let { convMap.putString("lockedAt", toIsoString(it)) } }
                runCatching { conv.lockedByCustomer?.let { convMap.putBoolean("lockedByCustomer", it) } }

                // getMessagesForConversation uses the same (1, 100) arguments, so both entry
                // points return the same message set for a conversation.
                val messagesResult = chatProvider.fetchChatMessages(convId, 1, 100)
                val msgs = when (messagesResult) {
                    is KusResult.Success -> messagesResult.dataOrNull ?: emptyList()
                    is KusResult.Error -> {
                        promise.reject("KUS_FETCH_MESSAGES_ERROR", "Failed to fetch messages: ${messagesResult.exception?.message}")
                        return@launch
                    }
                    is KusResult.Loading -> {
                        promise.reject("KUS_FETCH_MESSAGES_LOADING", "Fetch messages still loading")
                        return@launch
                    }
                }

                val messagesArray = Arguments.createArray()
                for (msg in msgs) {
                    // Entries that are not KusChatMessage are skipped without notice, so the array
                    // can be shorter than the fetched list.
                    if (msg is KusChatMessage) {
                        val msgMap = Arguments.createMap()
                        msgMap.putString("id", msg.id)
                        // A null body becomes an empty string, so every mapped message has a body
                        // key.
                        msgMap.putString("body", msg.body ?: "")
                        msg.conversationId?.let { msgMap.putString("conversationId", it) }
                        // createdAt is written even when it is null; toIsoString then returns null
                        // and the key holds null.
                        msgMap.putString("createdAt", toIsoString(msg.createdAt))
                        
                        // Direction is resolved in two stages through reflection: first a
                        // directionType string field, then a direction field. getDeclaredField
                        // finds only fields declared on the message's own class, and a missing
                        // field just throws into runCatching.
                        var directionSet = false
                        runCatching {
                            val field = msg.javaClass.getDeclaredField("directionType")
                            field.isAccessible = true
                            val directionType = field.get(msg) as? String
                            if (directionType != null) {
                                val lower = directionType.lowercase()
                                // Substring match on the lowercased value. "Inbound" or "in" maps
                                // to inbound, and anything containing "out" maps to outbound. A
                                // value with neither leaves directionSet false, so the second
                                // stage runs.
                                if (lower.contains("in") && !lower.contains("out")) {
                                    msgMap.putString("direction", "inbound")
                                    directionSet = true
                                } else if (lower.contains("out")) {
                                    msgMap.putString("direction", "outbound")
                                    directionSet = true
                                }
                            }
                        }
                        
                        // toString covers both enum and string values. Values outside the two
                        // lists leave the direction key unset.
                        if (!directionSet) {
                            runCatching {
                                val field = msg.javaClass.getDeclaredField("direction")
                                field.isAccessible = true
                                val direction = field.get(msg)
                                if (direction != null) {
                                    when (direction.toString().uppercase()) {
                                        "INBOUND", "IN", "CUSTOMER" -> msgMap.putString("direction", "inbound")
                                        "OUTBOUND", "OUT", "AGENT" -> msgMap.putString("direction", "outbound")
                                    }
                                }
                            }
                        }

                        // A sentById field on the message wins. The sender's own id, read below,
                        // is used only when this step left the key unset.
                        runCatching {
                            val sentByIdField = msg.javaClass.getDeclaredField("sentById")
                            sentByIdField.isAccessible = true
                            val sentById = sentByIdField.get(msg) as? String
                            if (sentById != null) {
                                msgMap.putString("sentById", sentById)
                            }
                        }

                        // sentByType is Customer when the sentByUser field exists and holds null,
                        // and User when it holds an object. If the field cannot be read, the key
                        // is left out entirely.
                        runCatching {
                            val sentByUserField = msg.javaClass.getDeclaredField("sentByUser")
                            sentByUserField.isAccessible = true
                            val sentByUser = sentByUserField.get(msg)
                            if (sentByUser == null) {
                                msgMap.putString("sentByType", "Customer")
                            } else {
                                msgMap.putString("sentByType", "User")

                                runCatching {
                                    val displayNameField = sentByUser.javaClass.getDeclaredField("displayName")
                                    displayNameField.isAccessible = true
                                    val displayName = displayNameField.get(sentByUser) as? String
                                    if (displayName != null) {
                                        msgMap.putString("sentByDisplayName", displayName)
                                    }
                                }.onFailure {
                                    runCatching {
                                        val getDisplayNameMethod = sentByUser.javaClass.getMethod("getDisplayName")
                                        val displayName = getDisplayNameMethod.invoke(sentByUser) as? String
                                        if (displayName != null) {
                                            msgMap.putString("sentByDisplayName", displayName)
                                        }
                                    }
                                }

                                // Fills sentById from the sender object only when the message had
                                // none, again trying a declared id field before a getId getter.
                                if (!msgMap.hasKey("sentById")) {
                                    runCatching {
                                        val idField = sentByUser.javaClass.getDeclaredField("id")
                                        idField.isAccessible = true
                                        val id = idField.get(sentByUser) as? String
                                        if (id != null) {
                                            msgMap.putString("sentById", id)
                                        }
                                    }.onFailure {
                                        runCatching {
                                            val getIdMethod = sentByUser.javaClass.getMethod("getId")
                                            val id = getIdMethod.invoke(sentByUser) as? String
                                            if (id != null) {
                                                msgMap.putString("sentById", id)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A failure on any attachment drops the whole attachments array for this
                        // message, but the message itself is still added.
                        runCatching {
                            val attachments = msg.attachments
                            if (!attachments.isNullOrEmpty()) {
                                val attachmentsArray = Arguments.createArray()
                                for (attachment in attachments) {
                                    val attachmentMap = Arguments.createMap()
                                    attachmentMap.putString("id", attachment.id)
                                    // A null link is sent as an empty url string. The id, name and
                                    // contentType values are passed through unchanged.
                                    attachmentMap.putString("url", attachment.link ?: "")
                                    attachmentMap.putString("name", attachment.name)
                                    attachmentMap.putString("contentType", attachment.contentType)
                                    attachmentsArray.pushMap(attachmentMap)
                                }
                                msgMap.putArray("attachments", attachmentsArray)
                            }
                        }
                        messagesArray.pushMap(msgMap)
                    }
                }

                val resultMap = Arguments.createMap()
                resultMap.putMap("conversation", convMap)
                resultMap.putArray("messages", messagesArray)
                promise.resolve(resultMap)
            } catch (e: Throwable) {
                promise.reject("KUS_GET_LATEST_EXCEPTION", e.message)
            }
        }
    }

    @JvmStatic
    fun getMessagesForConversation(conversationId: String, promise: Promise) {
        // Resolves the array of mapped messages for the given conversation. The per-message
        // mapping repeats the one in getLatestConversationWithMessages, and both must change
        // together for JS to see a single message shape.
        scope.launch {
            val chatProvider = chatProviderOrReject(promise) ?: return@launch
            try {
                val messagesResult = chatProvider.fetchChatMessages(conversationId, 1, 100)
                val msgs = when (messagesResult) {
                    is KusResult.Success -> messagesResult.dataOrNull ?: emptyList()
                    is KusResult.Error -> {
                        promise.reject("KUS_MESSAGES_FETCH_ERROR", "Failed to fetch messages for conversation: ${messagesResult.exception?.message}")
                        return@launch
                    }
                    is KusResult.Loading -> {
                        promise.reject("KUS_MESSAGES_LOADING", "Fetch messages still loading")
                        return@launch
                    }
                }

                val messagesArray = Arguments.createArray()
                for (msg in msgs) {
                    // Same filter as above: entries that are not KusChatMessage are left out.
                    if (msg is KusChatMessage) {
                        val msgMap = Arguments.createMap()
                        msgMap.putString("id", msg.id)
                        msgMap.putString("body", msg.body ?: "")
                        msg.conversationId?.let { msgMap.putString("conversationId", it) }
                        msgMap.putString("createdAt", toIsoString(msg.createdAt))
                        
                        // Same two-stage direction lookup: the directionType string first, then
                        // the direction field, with unknown values leaving the key unset.
                        var directionSet = false
                        runCatching {
                            val field = msg.javaClass.getDeclaredField("directionType")
                            field.isAccessible = true
                            val directionType = field.get(msg) as? String
                            if (directionType != null) {
                                val lower = directionType.lowercase()
                                if (lower.contains("in") && !lower.contains("out")) {
                                    msgMap.putString("direction", "inbound")
                                    directionSet = true
                                } else if (lower.contains("out")) {
                                    msgMap.putString("direction", "outbound")
                                    directionSet = true
                                }
                            }
                        }
                        
                        if (!directionSet) {
                            runCatching {
                                val field = msg.javaClass.getDeclaredField("direction")
                                field.isAccessible = true
                                val direction = field.get(msg)
                                if (direction != null) {
                                    when (direction.toString().uppercase()) {
                                        "INBOUND", "IN", "CUSTOMER" -> msgMap.putString("direction", "inbound")
                                        "OUTBOUND", "OUT", "AGENT" -> msgMap.putString("direction", "outbound")
                                    }
                                }
                            }
                        }

                        // The message-level sentById takes precedence over the sender id filled in
                        // further down.
                        runCatching {
                            val sentByIdField = msg.javaClass.getDeclaredField("sentById")
                            sentByIdField.isAccessible = true
                            val sentById = sentByIdField.get(msg) as? String
                            if (sentById != null) {
                                msgMap.putString("sentById", sentById)
                            }
                        }

                        runCatching {
                            val sentByUserField = msg.javaClass.getDeclaredField("sentByUser")
                            sentByUserField.isAccessible = true
                            val sentByUser = sentByUserField.get(msg)
                            if (sentByUser == null) {
                                msgMap.putString("sentByType", "Customer")
                            } else {
                                msgMap.putString("sentByType", "User")

                                runCatching {
                                    val displayNameField = sentByUser.javaClass.getDeclaredField("displayName")
                                    displayNameField.isAccessible = true
                                    val displayName = displayNameField.get(sentByUser) as? String
                                    if (displayName != null) {
                                        msgMap.putString("sentByDisplayName", displayName)
                                    }
                                }.onFailure {
                                    runCatching {
                                        val getDisplayNameMethod = sentByUser.javaClass.getMethod("getDisplayName")
                                        val displayName = getDisplayNameMethod.invoke(sentByUser) as? String
                                        if (displayName != null) {
                                            msgMap.putString("sentByDisplayName", displayName)
                                        }
                                    }
                                }

                                // Sender id fallback, used only when the message itself had no
                                // sentById.
                                if (!msgMap.hasKey("sentById")) {
                                    runCatching {
                                        val idField = sentByUser.javaClass.getDeclaredField("id")
                                        idField.isAccessible = true
                                        val id = idField.get(sentByUser) as? String
                                        if (id != null) {
                                            msgMap.putString("sentById", id)
                                        }
                                    }.onFailure {
                                        runCatching {
                                            val getIdMethod = sentByUser.javaClass.getMethod("getId")
                                            val id = getIdMethod.invoke(sentByUser) as? String
                                            if (id != null) {
                                                msgMap.putString("sentById", id)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Any attachment failure leaves out the attachments key for this message
                        // only.
                        runCatching {
                            val attachments = msg.attachments
                            if (!attachments.isNullOrEmpty()) {
                                val attachmentsArray = Arguments.createArray()
                                for (attachment in attachments) {
                                    val attachmentMap = Arguments.createMap()
                                    attachmentMap.putString("id", attachment.id)
                                    attachmentMap.putString("url", attachment.link ?: "")
                                    attachmentMap.putString("name", attachment.name)
                                    attachmentMap.putString("contentType", attachment.contentType)
                                    attachmentsArray.pushMap(attachmentMap)
                                }
                                msgMap.putArray("attachments", attachmentsArray)
                            }
                        }
                        messagesArray.pushMap(msgMap)
                    }
                }

                // Resolves an empty array, not null, when the conversation has no messages.
                promise.resolve(messagesArray)
            } catch (e: Throwable) {
                promise.reject("KUS_GET_MESSAGES_EXCEPTION", e.message)
            }
        }
    }

    @JvmStatic
    fun createConversation(firstMessage: String, promise: Promise) {
        scope.launch {
            val chatProvider = chatProviderOrReject(promise) ?: return@launch
            try {
                // Only the first-message list is supplied, and every other argument is null. The
                // conversation is read from the first component of the success data.
                val result = chatProvider.createConversation(
                    null,
                    listOf(firstMessage),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                )

                when (result) {
                    is KusResult.Success -> {
                        val conversation = result.dataOrNull?.first
                        val id = conversation?.id
                        // A success without a conversation id resolves null instead of rejecting.
                        if (id != null) {
                            val map = Arguments.createMap()
                            map.putString("id", id)
                            promise.resolve(map)
                        } else {
                            promise.resolve(null)
                        }
                    }
                    is KusResult.Error -> promise.reject("KUS_CREATE_CONV_ERROR", "Failed to create conversation: ${result.exception?.message}")
                    is KusResult.Loading -> promise.reject("KUS_CREATE_CONV_LOADING", "Create conversation still loading")
                }
            } catch (e: Throwable) {
                promise.reject("KUS_CREATE_CONV_EXCEPTION", e.message)
            }
        }
    }

    @JvmStatic
    fun endConversation(conversationId: String, promise: Promise) {
        scope.launch {
            val chatProvider = chatProviderOrReject(promise) ?: return@launch
            try {
                // Resolves null on success, and each failure path has its own KUS_END_CONV code.
                when (val result = chatProvider.endConversation(conversationId)) {
                    is KusResult.Success -> promise.resolve(null)
                    is KusResult.Error -> promise.reject("KUS_END_CONV_ERROR", "Failed to end conversation: ${result.exception?.message}")
                    is KusResult.Loading -> promise.reject("KUS_END_CONV_LOADING", "End conversation still loading")
                }
            } catch (e: Throwable) {
                promise.reject("KUS_END_CONV_EXCEPTION", e.message)
            }
        }
    }

    @JvmStatic
    fun describeConversation(conversationId: String, attributes: ReadableMap, promise: Promise) {
        scope.launch {
            val chatProvider = chatProviderOrReject(promise) ?: return@launch
            try {
                val attrs = mutableMapOf<String, Any>()
                // Null values from the JS map are dropped because attrs accepts only non-null
                // values. The remaining values keep whatever types toHashMap produced.
                attributes.toHashMap().forEach { (key, value) -> if (value != null) attrs[key] = value }

                when (val result = chatProvider.describeConversation(conversationId, attrs)) {
                    is KusResult.Success -> promise.resolve(null)
                    is KusResult.Error -> promise.reject("KUS_DESCRIBE_CONV_ERROR", "Failed to describe conversation: ${result.exception?.message}")
                    is KusResult.Loading -> promise.reject("KUS_DESCRIBE_CONV_LOADING", "Describe conversation still loading")
                }
            } catch (e: Throwable) {
                promise.reject("KUS_DESCRIBE_CONV_EXCEPTION", e.message)
            }
        }
    }

    /**
     * Add a listener for Dranebex chat events.
     * The internal SDK listener is attached when the first listener is added.
     */
    @JvmStatic
    fun addListener(listener: DranebexChatEventListener?) {
        // A null listener is ignored and nothing changes.
        if (listener == null) {
            FS.log_w(TAG, "addListener: listener is null")
            return
        }

        // Read before add, so the SDK attach happens only when the set goes from empty to
        // non-empty. Later additions just join the fan-out set, and adding a listener already
        // present leaves the set unchanged.
        val wasEmpty = listeners.isEmpty()
        
        listeners.add(listener)
        FS.log_d(TAG, "addListener: Added listener, total count=${listeners.size}")

        if (wasEmpty) {
            FS.log_d(TAG, "addListener: First listener added, re-attaching to Dranebex SDK")
            reattachInternalListener()
        }
    }

    /**
     * Remove a listener for Dranebex chat events.
     * The internal SDK listener is detached once no listeners remain.
     */
    @JvmStatic
    fun removeListener(listener: DranebexChatEventListener?) {
        if (listener == null) {
            FS.log_w(TAG, "removeListener: listener is null")
            return
        }

        // Removing an absent listener is harmless. If the set is then empty, detach runs, and it
        // returns at once when no internal listener is attached.
        listeners.remove(listener)
        FS.log_d(TAG, "removeListener: Removed listener, remaining count=${listeners.size}")

        if (listeners.isEmpty()) {
            detachInternalListener()
        }
    }

    /**
     * Returns the SDK chat provider. If getInstance or kusChatProvider throws or yields null, it
     * rejects the promise with KUS_PROVIDER_UNAVAILABLE and returns null, and the caller must
     * return without touching the promise again.
     */
    private fun chatProviderOrReject(promise: Promise): KusChatProvider? {
        val provider = runCatching { DranebexCore.getInstance().kusChatProvider() }.getOrNull()
        if (provider == null) {
            promise.reject("KUS_PROVIDER_UNAVAILABLE", "Dranebex chat provider unavailable")
        }
        return provider
    }

    /**
     * Removes the previous internal listener from the old and current providers,
     * then registers a new one with the current SDK provider.
     */
    private fun reattachInternalListener() {
        val provider = runCatching { DranebexCore.getInstance().kusChatProvider() }.getOrNull()
        if (provider == null) {
            FS.log_w(TAG, "reattachInternalListener: Dranebex provider unavailable")
            return
        }

        // The identity hashes only feed the log line that shows whether the provider instance
        // changed; no branch depends on them. A value of 0 means no previous provider was stored.
        val currentProviderIdentity = System.identityHashCode(provider)
        val oldProviderIdentity = if (listenerProvider != null) System.identityHashCode(listenerProvider!!) else 0
        
        FS.log_d(TAG, "reattachInternalListener: currentProvider=$currentProviderIdentity, oldProvider=$oldProviderIdentity")

        val oldListener = internalListener
        // The old listener is removed from the provider it was added to and also from the current
        // one, which covers an SDK that now returns a different provider object. A failure in
        // either removal is tolerated.
        if (oldListener != null) {
            if (listenerProvider != null) {
                try {
                    listenerProvider?.removeChatListener(oldListener)
                    FS.log_d(TAG, "reattachInternalListener: Removed old listener from previous provider instance")
                } catch (e: Throwable) {
                    FS.log_w(TAG, "reattachInternalListener: Error removing from old provider: ${e.message}")
                }
            }
            
            try {
                provider.removeChatListener(oldListener)
                FS.log_d(TAG, "reattachInternalListener: Removed old listener from current provider")
            } catch (e: Throwable) {
                FS.log_w(TAG, "reattachInternalListener: Error removing from current provider: ${e.message}")
            }
        }

        // A fresh listener object is built on every reattach, so the removals above target only
        // the previous instance.
        val newListener = createInternalListener()
        
        try {
            provider.addChatListener(newListener)
            // The fields change only after addChatListener returns. On a throw both are cleared,
            // so detachInternalListener later finds nothing to remove.
            internalListener = newListener
            listenerProvider = provider
            FS.log_d(TAG, "reattachInternalListener: ✅ Successfully registered new listener with Dranebex SDK (provider=$currentProviderIdentity)")
        } catch (e: Throwable) {
            FS.log_e(TAG, "reattachInternalListener: ❌ Failed to register listener with SDK: ${e.message}")
            e.printStackTrace()
            internalListener = null
            listenerProvider = null
        }
    }

    /**
     * Mirrors the removal in reattachInternalListener: it removes the listener from the stored
     * provider and from the current one, then clears both fields even if a removal threw.
     */
    private fun detachInternalListener() {
        // With no listener attached, listenerProvider is also null, because the two fields are
        // always set and cleared together.
        val listener = internalListener ?: return

        if (listenerProvider != null) {
            try {
                listenerProvider?.removeChatListener(listener)
                FS.log_d(TAG, "detachInternalListener: Removed listener from stored provider")
            } catch (e: Throwable) {
                FS.log_w(TAG, "detachInternalListener: Error removing from stored provider: ${e.message}")
            }
        }

        val currentProvider = runCatching { DranebexCore.getInstance().kusChatProvider() }.getOrNull()
        if (currentProvider != null) {
            try {
                currentProvider.removeChatListener(listener)
                FS.log_d(TAG, "detachInternalListener: Removed listener from current provider")
            } catch (e: Throwable) {
                FS.log_w(TAG, "detachInternalListener: Error removing from current provider: ${e.message}")
            }
        }

        internalListener = null
        listenerProvider = null
    }

    /**
     * Internal listener that fans out events to all registered listeners.
     */
    private fun createInternalListener(): KusChatListener = ReattachedChatListener()

    @JvmStatic
    fun sendMessage(text: String, conversationId: String, promise: Promise) {
        // Sends text only: the attachment argument is null and the final flag is false. Resolves
        // null on success.
        scope.launch {
            val chatProvider = chatProviderOrReject(promise) ?: return@launch
            try {
                when (val r = chatProvider.sendMessageWithAttachments(
                    text,
                    null,
                    null,
                    conversationId,
                    false
                )) {
                    is KusResult.Success -> promise.resolve(null)
                    is KusResult.Error -> promise.reject("KUS_SEND_ERROR", "Failed to send message: ${r.exception?.message}")
                    is KusResult.Loading -> promise.reject("KUS_SEND_LOADING", "Send still loading")
                }
            } catch (e: Throwable) {
                promise.reject("KUS_SEND_EXCEPTION", e.message)
            }
        }
    }

    @JvmStatic
    fun sendMessageWithOptionalAttachment(
        text: String?,
        conversationId: String,
        imageBase64: String?,
        imageMimeType: String?,
        imageFileName: String?,
        promise: Promise
    ) {
        scope.launch {
            val chatProvider = chatProviderOrReject(promise) ?: return@launch
            try {
                // An attachment is built only when the image data, MIME type and file name are all
                // present. Otherwise an empty list is sent with the text, which may itself be
                // null.
                val attachments = if (imageBase64 != null && imageMimeType != null && imageFileName != null) {
                    // substringAfter strips a data-URL prefix that ends in base64, and keeps the
                    // whole string when that marker is absent. Invalid base64 throws and rejects
                    // with KUS_SEND_EXCEPTION. The size passed is the decoded byte count; for
                    // example, an 8-character payload with no padding gives 6 bytes.
                    val imageBytes = Base64.decode(imageBase64.substringAfter("base64,"), Base64.DEFAULT)
                    listOf(
                        KusUploadAttachment(
                            imageFileName,
                            imageMimeType,
                            imageBytes.size,
                            imageBytes,
                            null
                        )
                    )
                } else {
                    emptyList()
                }

                when (val r = chatProvider.sendMessageWithAttachments(
                    text,
                    null,
                    attachments,
                    conversationId,
                    false
                )) {
                    is KusResult.Success -> promise.resolve(null)
                    is KusResult.Error -> promise.reject("KUS_SEND_ERROR", "Failed to send message with attachment: ${r.exception?.message}")
                    is KusResult.Loading -> promise.reject("KUS_SEND_LOADING", "Send still loading")
                }
            } catch (e: Throwable) {
                promise.reject("KUS_SEND_EXCEPTION", e.message)
            }
        }
    }

    @JvmStatic
    fun isChatAvailable(promise: Promise) {
        scope.launch {
            val chatProvider = chatProviderOrReject(promise) ?: return@launch
            try {
                when (val result = chatProvider.isChatAvailable()) {
                    is KusResult.Success -> {
                        // Compares the result's string form with KUS_ONLINE. Any other status, an
                        // Error, Loading or a throw resolves false, so this rejects only when the
                        // provider is unavailable.
                        val isAvailable = result.dataOrNull?.toString() == "KUS_ONLINE"
                        promise.resolve(isAvailable)
                    }
                    is KusResult.Error -> promise.resolve(false)
                    is KusResult.Loading -> promise.resolve(false)
                }
            } catch (e: Throwable) {
                promise.resolve(false)
            }
        }
    }

    @JvmStatic
    fun subscribeToTypingStatus(conversationId: String) {
        FS.log_d(TAG, "🔔 subscribeToTypingStatus CALLED for conversationId: $conversationId")
        // Keeps at most one typing subscription. A repeat call for the tracked id is skipped, and
        // a different tracked id is unsubscribed first.
        scope.launch {
            val provider = runCatching { DranebexCore.getInstance().kusChatProvider() }.getOrNull()
            if (provider == null) {
                FS.log_e(TAG, "❌ subscribeToTypingStatus: Provider is NULL, cannot subscribe")
                return@launch
            }

            FS.log_d(TAG, "📱 subscribeToTypingStatus: Provider available, checking current subscription")
            if (subscribedTypingConversationId == conversationId) {
                FS.log_d(TAG, "⚠️ subscribeToTypingStatus: Already subscribed to $conversationId, skipping")
                return@launch
            }

            // The result of the previous unsubscribe is not checked; the new subscription goes
            // ahead either way.
            subscribedTypingConversationId?.let { existing ->
                FS.log_d(TAG, "🔄 subscribeToTypingStatus: Unsubscribing from previous conversation: $existing")
                unsubscribeFromTypingStatusInternal(provider, existing)
            }

            try {
                FS.log_d(TAG, "🎯 subscribeToTypingStatus: Calling provider.subscribeToTypingStatus for $conversationId")
                when (val result = provider.subscribeToTypingStatus(conversationId)) {
                    is KusResult.Success -> {
                        subscribedTypingConversationId = conversationId
                        FS.log_d(TAG, "✅✅✅ subscribeToTypingStatus: SUCCESS for $conversationId ✅✅✅")
                    }
                    is KusResult.Error -> {
                        subscribedTypingConversationId = null
                        FS.log_e(TAG, "❌ subscribeToTypingStatus: ERROR for $conversationId - ${result.exception?.message}")
                        result.exception?.printStackTrace()
                    }
                    is KusResult.Loading -> {
                        // Loading leaves the id unrecorded, so a later call for the same
                        // conversation subscribes again.
                        FS.log_w(TAG, "⏳ subscribeToTypingStatus: LOADING for $conversationId (unexpected)")
                    }
                }
            } catch (e: Throwable) {
                subscribedTypingConversationId = null
                FS.log_e(TAG, "❌ subscribeToTypingStatus: EXCEPTION for $conversationId - ${e.message}")
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun unsubscribeFromTypingStatus(conversationId: String) {
        // Hands off to the internal helper, and does nothing when the provider cannot be obtained.
        scope.launch {
            val provider = runCatching { DranebexCore.getInstance().kusChatProvider() }.getOrNull()
            if (provider == null) {
                FS.log_w(TAG, "unsubscribeFromTypingStatus: provider unavailable")
                return@launch
            }
            unsubscribeFromTypingStatusInternal(provider, conversationId)
        }
    }

    /**
     * Unsubscribes, then clears the tracked id only on success and only when it matches.
     * Unsubscribing some other conversation leaves the tracked subscription in place, and errors
     * and throws are swallowed.
     */
    private suspend fun unsubscribeFromTypingStatusInternal(provider: KusChatProvider, conversationId: String) {
        try {
            when (val result = provider.unsubscribeFromTypingStatus(conversationId)) {
                is KusResult.Success -> {
                    if (subscribedTypingConversationId == conversationId) subscribedTypingConversationId = null
                    FS.log_d(TAG, "unsubscribeFromTypingStatus: SUCCESS for $conversationId")
                }
                is KusResult.Error -> FS.log_w(TAG, "unsubscribeFromTypingStatus: ERROR for $conversationId - ${result.exception?.message}")
                is KusResult.Loading -> FS.log_d(TAG, "unsubscribeFromTypingStatus: LOADING for $conversationId")
            }
        } catch (e: Throwable) {
            FS.log_e(TAG, "unsubscribeFromTypingStatus: exception for $conversationId - ${e.message}")
        }
    }

    /**
     * Set the currently viewing conversation ID.
     */
    @JvmStatic
    fun setCurrentlyViewingConversationId(conversationId: String?) {
        // Null clears the value, after which isViewingConversation returns false for every id.
        currentlyViewingConversationId = conversationId
        FS.log_d(TAG, "setCurrentlyViewingConversationId: $conversationId")
    }

    /**
     * Check if we're currently viewing a specific conversation.
     */
    @JvmStatic
    fun isViewingConversation(conversationId: String?): Boolean {
        // A null id never matches, even when nothing is being viewed.
        return conversationId != null && currentlyViewingConversationId == conversationId
    }

    @JvmStatic
    fun registerDeviceToken(token: String) {
        // Entry point for a new token. It goes through the same deduplicating job as the other
        // sources, with no callback attached.
        requestPushTokenRegistration(token, "onNewToken")
    }

    /**
     * Submits again the token left pending by an earlier failed or early attempt, and is called
     * after a successful logIn. The field is left unchanged here and is cleared only when
     * registration succeeds.
     */
    private fun registerPendingDeviceToken() {
        val pending = pendingDeviceToken ?: return

        FS.log_d(TAG, "registerPendingDeviceToken: Found pending token, scheduling registration")
        requestPushTokenRegistration(pending, "afterLogin")
    }

    @JvmStatic
    fun registerPushTokenFromJS(context: Context, promise: Promise) {
        scope.launch {
            try {
                // Resolves false instead of storing a pending token, unlike the other token paths.
                if (!isInitialized()) {
                    FS.log_w(TAG, "registerPushTokenFromJS: Dranebex not initialized")
                    promise.resolve(false)
                    return@launch
                }

                // The token task's listeners run after this setup code has returned, so exceptions
                // thrown inside them fall outside the surrounding try. The promise is settled by
                // either the registration callback or the failure listener.
                com.google.firebase.messaging.FirebaseMessaging.getInstance()
                    .token
                    .addOnSuccessListener { token ->
                        FS.log_d(TAG, "registerPushTokenFromJS: Got FCM token, scheduling registration with Dranebex")
                        // The promise waits for the whole retry sequence and can take about 50
                        // seconds to settle. If a request for another token arrives first, it
                        // settles this promise with that token's result.
                        requestPushTokenRegistration(token, "js") { success ->
                            promise.resolve(success)
                        }
                    }
                    .addOnFailureListener { e ->
                        FS.log_e(TAG, "registerPushTokenFromJS: ❌ Failed to get FCM token - ${e.message}")
                        promise.resolve(false)
                    }
            } catch (e: Throwable) {
                FS.log_e(TAG, "registerPushTokenFromJS: ❌ Exception - ${e.message}")
                promise.resolve(false)
            }
        }
    }

    @JvmStatic
    fun extractConversationId(data: Map<String, String>): String? {
        // Returns the conversation id from push data, trying the SDK parser first. It then reads
        // the JSON string under the data key at relationships.session.data.id; for example,
        // {"relationships":{"session":{"data":{"id":"c1"}}}} yields c1.
        return try {
            val pushNotification = data.asPushMessage()
            if (pushNotification != null) {
                FS.log_d(TAG, "extractConversationId: Parsed using SDK - conversationId=${pushNotification.conversationId}")
                return pushNotification.conversationId
            }

            FS.log_w(TAG, "extractConversationId: SDK parsing returned null, trying manual parse")
            val dataJson = data["data"] ?: run {
                FS.log_w(TAG, "extractConversationId: Missing 'data' key (available keys=${data.keys})")
                return null
            }
            val json = JSONObject(dataJson)
            val relationships = json.optJSONObject("relationships")
            // optString returns an empty string for a missing id and converts non-string values to
            // text, so 42 becomes "42". takeIf turns the empty case into null, as does any missing
            // object along the path.
            relationships?.optJSONObject("session")?.optJSONObject("data")?.optString("id")?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            // Malformed JSON throws a JSONException, which ends here as null instead of reaching
            // the caller.
            FS.log_e(TAG, "extractConversationId: Failed to parse conversation ID", e)
            null
        }
    }
}
