/*
 * The public entry point of the SDK. Each call is launched on one shared IO scope and reports
 * through its callback on that background thread, with either a result or an InMobileException.
 * initiate must run first: it starts MMECore and stores the server keys that every later post
 * needs, and all other calls check requireStarted. Each network call goes through post, which
 * builds an encrypted payload around one application object, sends it, and turns transport errors
 * and non-2xx statuses into InMobileException. requestListUpdate writes signature lists and their
 * versions to storage, and malware detection reads them back.
 */
package com.belnevio

import android.app.Application
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.payload.OpaqueObjectCore
import com.belnevio.sse.core.payload.PayloadBuildCoroutine
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.datacollection.core.DeviceInfoLogsProvider
import com.belnevio.sse.datacollection.core.NetDataUsageLogsProvider
import com.belnevio.sse.datacollection.core.PowerManagerLogsProvider
import com.belnevio.sse.datacollection.core.TelephonyCoreDataProvider
import com.belnevio.sse.datacollection.core.TelephonyDetailsProvider
import com.belnevio.sse.datacollection.core.TelephonyInfoLogsProvider
import com.belnevio.sse.datacollection.providers.DataIdentifiers
import com.belnevio.sse.datacollection.providers.DataManager
import com.belnevio.sse.ext.base64Encode
import com.belnevio.sse.models.ApplicationObject
import com.belnevio.sse.models.DisabledLogs
import com.belnevio.sse.models.NameValuePair
import com.belnevio.sse.models.Response
import com.belnevio.sse.models.SignatureData
import com.belnevio.sse.models.appobjectdata.RegistrationAppObjData
import com.belnevio.sse.networking.PayloadSender
import com.belnevio.sse.serialization.defaultGson
import com.belnevio.sse.utilities.RootDetection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONObject

/**
 * The SDK's front: each call runs on a background coroutine and answers through its callback,
 * every failure as an InMobileException.
 */
class MMEController private constructor() {
    /**
     * SupervisorJob keeps one failed call from cancelling the scope for later calls.
     * Dispatchers.IO means callbacks never run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        // Created eagerly with the class, so every getInstance returns this one object.
        private val instance = MMEController()

        /** Where each signature list is stored: the sigfile under its name, its version as "<name>Version". */
        private val LIST_NAMES = mapOf("ROOT_SIG" to "rootSigList", "MW_SIG" to "malwareSigList", "LOG_CONFIG" to "logConfigList")

        // Lets Java callers write MMEController.getInstance() instead of going through Companion.
        @JvmStatic
        fun getInstance(): MMEController = instance
    }

    /**
     * Starts the core, keeps the server's keys and registers this device with the server at
     * registerUrl; serverHost and the client id go with the registration.
     */
    fun initiate(application: Application, serverHost: String, serverKeysMessage: ByteArray, clientId: String,
                 registerUrl: String, callback: InMobileStringObjectMapCallback) = run(callback) {
        // init reuses the running core when it has the same application context, so calling
        // initiate again keeps the existing storage and crypto.
        val core = MMECore.init(application)
        // The bytes are read as UTF-8 JSON. A missing key makes getString throw JSONException,
        // which run reports as INTERNAL_ERROR 25001.
        val keys = JSONObject(String(serverKeysMessage))
        // These plain-text keys are read back by OpaqueObjectCore.loadVerificationKey when post
        // builds a payload, so they must be stored before the post below.
        core.storage.putPlainText("a_publicVerificationKey", keys.getString("publicVerificationKey"))
        core.storage.putPlainText("a_publicSDKToServerKey", keys.getString("publicSDKToServerKey"))
        // generateRsaKeyPair returns the stored pair for the alias when one exists, so registering
        // again sends the same public key. That one key is sent as both the signing key and the
        // encryption key.
        val sdkKey = core.crypto.generateRsaKeyPair("SDK_RSA_KEYS").publicKey.encoded.base64Encode()
        val registration = RegistrationAppObjData(
            publicSigningKey = sdkKey,
            publicEncryptionKey = sdkKey,
            accountGUID = clientId,
            sdkVersion = RootDetection.rootSDKVersion,
            requireSiglist = true,
            pid = arrayOf(NameValuePair("serverHost", serverHost))
        )
        // post calls requireStarted itself. That check passes here because MMECore.init has just
        // set the instance.
        val response = post(registerUrl, ApplicationObject("registration", registration), "registration", "REGISTRATION_FAILED")
        val result = HashMap<String, Any>()
        // Only registration objects count. If several arrive, their keys are merged into one map
        // and later values overwrite earlier ones.
        for (obj in response.objs.filter { it.type == "registration" }) {
            val data = JSONObject(obj.data.toString())
            // optString returns an empty string when the key is absent, so gzipSupport is stored
            // only when the server sends a non-empty value.
            data.optString("gzipSupport").takeIf { it.isNotEmpty() }?.let { core.storage.putString(ColorBoxes.COLORBOX_GREY, "gzipSupport", it) }
            // Values are passed on as org.json types, such as JSONObject or JSONArray, not as
            // Kotlin collections.
            data.keys().forEach { key -> result[key] = data.get(key) }
        }
        result
    }

    /** Asks the server for newer versions of the lists and stores those it sends. */
    fun requestListUpdate(lists: List<String>, url: String, callback: InMobileStringObjectMapCallback) = run(callback) {
        // Fails with SDK_NOT_INITIALIZED before any network traffic.
        val core = requireStarted()
        // Each requested list carries its stored version. For example, "ROOT_SIG" reads plain
        // "rootSigListVersion", and a type not in LIST_NAMES uses its own name as the storage
        // name. A list never stored sends version "".
        val request = mapOf("lists" to lists.map { type ->
            mapOf("type" to type, "version" to core.storage.getPlainText("${LIST_NAMES[type] ?: type}Version", ""))
        })
        val response = post(url, ApplicationObject("list_request", request), "list_request", "LIST_UPDATE_FAILED")
        val updated = HashMap<String, Any>()
        // Objects for list types that were not requested are ignored.
        for (obj in response.objs.filter { it.type in lists }) {
            // The version stored below comes from this parsed SignatureData, while the sigfile
            // itself is stored as the raw JSON text.
            val list: SignatureData = core.serializer.deserialize(obj.data.toString(), SignatureData::class.java)
            val name = LIST_NAMES[obj.type] ?: obj.type
            core.storage.putSigfile(name, obj.data.toString())
            core.storage.putPlainText("${name}Version", list.version)
            updated[obj.type] = list.version
        }
        // An exchange that succeeds but returns no requested list still reaches the callback as
        // error 25103, so callers must treat that code as "already current".
        if (updated.isEmpty()) {
            throw InMobileException("SIGFILE_UP_TO_DATE_WITH_REMOTE_VERSION", "25103", "No list is newer on the server")
        }
        updated
    }

    /**
     * Collects the device's logs and posts them, with the transaction id, to the server at url.
     */
    fun sendLogs(transactionId: String, url: String, callback: InMobileStringObjectMapCallback) = run(callback) {
        val core = requireStarted()
        val logIds = listOf(
            DataIdentifiers.LogIDs.DEVICE_INFO_LOGS, DataIdentifiers.LogIDs.NET_DATA_USAGE_LOGS,
            DataIdentifiers.LogIDs.POWER_MANAGER_LOGS, DataIdentifiers.LogIDs.TELEPHONY_INFO_LOGS
        )
        // Providers are registered on first use and reused after that.
        val collected = core.dataManager().getData(logIds)
        val logs = buildJsonObject {
            for (id in logIds) {
                // A failed or missing id becomes an array holding one object with the failure
                // text. For example, an id with no result at all becomes
                // [{"failure":"NoSuchElementException: <id name>"}].
                put(id.name, collected.getOrElse(id) { failure ->
                    JsonArray(listOf(buildJsonObject { put("failure", failure.toString()) }))
                })
            }
        }
        // The kotlinx tree is turned into a Gson JsonObject by writing it as text and parsing it
        // again, so the payload carries a Gson tree.
        val data = mapOf("transactionId" to transactionId,
            "logs" to defaultGson.fromJson(logs.toString(), com.google.gson.JsonObject::class.java))
        val response = post(url, ApplicationObject("logs", data), "logs", "SEND_LOGS_FAILED")
        // The caller gets only the response version and the number of objects returned.
        mapOf("version" to response.version, "objs" to response.objs.size)
    }

    /**
     * Unlike run, this reports only InMobileException through the callback, with a null log.
     */
    fun getRootDetectionState(detectHiddenBinaries: Boolean, callback: InMobileRootLogCallback) {
        scope.launch {
            try {
                // The returned core is not used here. The call only gates detection on initiate
                // having run.
                requireStarted()
                callback.onComplete(RootDetection.getRootDetectionLog(detectHiddenBinaries), null)
            } catch (e: InMobileException) {
                callback.onComplete(null, e)
            }
        }
    }

    /** Compares the stored malware list with the installed packages. */
    fun getMalwareDetectionState(callback: InMobileMalwareLogCallback) {
        scope.launch {
            try {
                callback.onComplete(malwareLog(requireStarted()), null)
            } catch (e: InMobileException) {
                callback.onComplete(null, e)
            }
        }
    }

    private fun malwareLog(core: MMECore): MalwareLog {
        // Error 25259 when requestListUpdate has never stored a malware list.
        val list = core.storage.getSigfile("malwareSigList")
            ?: throw InMobileException("MISSING_MALWARE_SIGNATURES", "25259", "Malware signature file is null or empty")
        // The signature set is the union of the keys of each object in the "entry" array. For
        // example, [{"a.b":1},{"c.d":1,"e.f":1}] gives {a.b, c.d, e.f}. Any parse error, including
        // a missing "entry", becomes SIGFILE_CORRUPT 25257.
        val signatures = try {
            val entries = JSONObject(list).getJSONArray("entry")
            (0 until entries.length()).flatMap { i -> entries.getJSONObject(i).keys().asSequence().toList() }.toSet()
        } catch (e: Exception) {
            throw InMobileException("SIGFILE_CORRUPT", "25257", "Malware signature file is corrupt")
        }
        @Suppress("DEPRECATION")
        val installed = core.appContext.packageManager.getInstalledPackages(0).map { it.packageName }
        // An installed package matches only when its package name equals a key exactly.
        val found = installed.filter { it in signatures }
        // The version is "" if no malware list version has been stored.
        return MalwareLog(RootDetection.rootSDKVersion, core.storage.getPlainText("malwareSigListVersion", "")).apply {
            malwareStatus = if (found.isEmpty()) "NO_MALWARE_DETECTED" else "MALWARE_DETECTED"
            malwareList = found
        }
    }

    /** The data providers of the log collection, registered once. */
    private var dataManager: DataManager? = null

    /**
     * Extension on MMECore so providers can get appContext. The first call builds and caches the
     * manager, and later calls return the cached one.
     */
    private suspend fun MMECore.dataManager(): DataManager = dataManager ?: DataManager().also { manager ->
        manager.registerProviders(listOf(
            DeviceInfoLogsProvider(appContext, manager), NetDataUsageLogsProvider(appContext),
            PowerManagerLogsProvider(appContext), TelephonyInfoLogsProvider(manager),
            TelephonyCoreDataProvider(appContext), TelephonyDetailsProvider(appContext)
        ))
        dataManager = manager
    }

    /**
     * Checks isStarted first, so a call made before initiate surfaces as InMobileException 25000
     * instead of the IllegalStateException thrown by getInstance.
     */
    private fun requireStarted(): MMECore {
        if (!MMECore.isStarted()) throw InMobileException("SDK_NOT_INITIALIZED", "25000", "The SDK has not been initiated")
        return MMECore.getInstance()
    }

    /** Builds the payload around one application object, posts it, and reads the server's Response. */
    internal suspend fun post(url: String, applicationObject: ApplicationObject, name: String, failure: String): Response {
        val core = requireStarted()
        // coroutineScope waits for the build and any coroutines it launches before the payload is
        // used.
        val payload = coroutineScope {
            PayloadBuildCoroutine(applicationObject, null, OpaqueObjectCore(core), name, DisabledLogs(), emptyList()).invoke(this)
        }
        // Any exception from the send becomes the caller's failure name with code 25105 and the
        // exception's message.
        val answer = try {
            PayloadSender.sendPayloadMultipart(url, core.serializer.serialize(payload).toByteArray())
        } catch (e: Exception) {
            throw InMobileException(failure, "25105", "Network error: ${e.message}")
        }
        // For a non-2xx answer the HTTP status becomes the code and the response body becomes the
        // detail. For example, a 404 gives code "404".
        if (answer.code !in 200..299) {
            throw InMobileException(failure, answer.code.toString(), String(answer.data))
        }
        return core.serializer.deserialize(String(answer.data), Response::class.java)
    }

    /**
     * Wraps every map-returning call. InMobileException is passed through unchanged, and any other
     * Exception becomes INTERNAL_ERROR 25001 with its toString as the detail.
     */
    private fun run(callback: InMobileStringObjectMapCallback, block: suspend () -> Map<String, Any>) {
        scope.launch {
            try {
                callback.onComplete(block(), null)
            } catch (e: InMobileException) {
                callback.onComplete(null, e)
            } catch (e: Exception) {
                callback.onComplete(null, InMobileException("INTERNAL_ERROR", "25001", e.toString()))
            }
        }
    }
}
